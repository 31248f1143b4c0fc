/*
 * Copies a file named by a Uri's path into a destination file, overwriting it.
 */
package telsator.com.br.pdf.util;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static void savefile(Uri sourceuri, File destination) {
        String sourceFilename = sourceuri.getPath();
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            // The Uri's path is opened as a plain file, so it must name a readable local file; on
            // any read or write error the stack trace is printed and the method returns without
            // signalling failure.
            bis = new BufferedInputStream(new FileInputStream(sourceFilename));
            // Append is false, so any earlier content of the destination is replaced.
            bos = new BufferedOutputStream(new FileOutputStream(destination, false));
            byte[] buf = new byte[1024];
            int read;
            while ((read = bis.read(buf)) != -1) {
                bos.write(buf, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
