package telsator.com.br.pdf.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class IntentUtil {
    /**
     * Copies the file referenced by the intent's data Uri into the app's folder
     * on external storage.
     *
     * @param context
     * @param intent
     * @return the copied file, or null if it could not be copied
     */
    public static File readFileFromGmailOpenWithIntent(Context context, Intent intent) {
        File gmailFile = null;
        String filename = null;
        Uri uri = null;
        ContentResolver cr = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            // Get the Uri of the intent
            uri = intent.getData();

            Cursor cursor = null;
            // A null Uri or scheme throws here and ends in the null return after the catch.
            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                List<String> segs = uri.getPathSegments();
                // Assume the Uri contains the filename, get the last segment
                if (segs.size() > 0)
                    filename = segs.get(segs.size() - 1);
                else
                    filename = null;
            } else if (scheme.equals("content")) {
                // Use the cursor to get the display name of the file
                cr = context.getContentResolver();
                // A null or empty cursor also throws inside the try, and the method then returns
                // null.
                cursor = cr.query(uri, new String[]{
                                OpenableColumns.DISPLAY_NAME},
                        null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor
                        .getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (columnIndex >= 0)
                    filename = cursor.getString(columnIndex);
                else
                    filename = null;
                cursor.close();
            } else {
                return null;
            }
            if (filename == null)
                return null;

            // Select the file basename and extension
            int dotIndex = filename.lastIndexOf(".");
            // Only a name with a dot is accepted.
            if (dotIndex == -1) {
                // No extension found, abort the attempt at getting the file
                return null;
            }
            // For example, "report.v2.pdf" gives the basename "report.v2" and the extension
            // ".pdf".
            String fileBasename = filename.substring(0, dotIndex);
            String fileExtension = filename.substring(dotIndex);

            // Build the temporary file
            File tempDir = new File(Environment.getExternalStorageDirectory(),
                    context.getPackageName());
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File target = new File(tempDir, fileBasename + fileExtension);
            String tempDirPath = tempDir.getCanonicalPath() + File.separator;
            // This rejects names such as "../x.pdf" that resolve outside tempDir. The trailing
            // separator stops a sibling folder whose name starts the same from matching.
            if (!target.getCanonicalPath().startsWith(tempDirPath)) {
                return null;
            }
            // It is set before copying so that the cleanup below can delete a partly written file.
            gmailFile = target;

            // Use the ContentResolver of the current activity to
            // deal with the Uri
            input = context.getContentResolver().openInputStream(uri);
            // A file with the same name is overwritten.
            output = new FileOutputStream(gmailFile.toString());
            byte[] buffer = new byte[4096];
            int size = 0;
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
            output.close();
            input.close();

            return gmailFile;
        } catch (Exception e) {
        }
        // Any exception lands here: both streams are closed, the partial file is deleted, and null
        // is returned.
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
        }
        if (gmailFile != null) {
            // Clean up the file in case of error
            gmailFile.delete();
        }
        return null;
    }
}
