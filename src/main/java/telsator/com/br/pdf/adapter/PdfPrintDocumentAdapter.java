/*
 * Hands an already-built PDF stream to the Android print framework. onLayout reports one document
 * titled with fileName and leaves the page count unknown. onWrite copies the whole stream into the
 * destination descriptor and reports every page as written, whatever ranges were requested. The
 * input stream is closed after the write.
 */
package telsator.com.br.pdf.adapter;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintDocumentAdapter extends PrintDocumentAdapter {

    private InputStream inputStream;
    private String fileName;

    public PdfPrintDocumentAdapter(InputStream inputStream, String fileName) {
        this.inputStream = inputStream;
        this.fileName = fileName;
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

        OutputStream output = null;
        try {
            output = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[1024];
            int bytesRead;
            // Copies in 1 KB chunks until read signals end of stream.
            while ((bytesRead = inputStream.read(buf)) > 0)
                output.write(buf, 0, bytesRead);

            // ALL_PAGES is reported because the full file is always written, ignoring the pages
            // argument.
            callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
        }
        catch (FileNotFoundException ee) {
            callback.onWriteFailed(ee.getMessage());
        } catch (Exception e) {
            callback.onWriteFailed(e.getMessage());
        } finally {
            try {
                inputStream.close();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata)
    {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(fileName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
        // Passing true marks the layout as changed, so the framework requests a new write.
        callback.onLayoutFinished(pdi, true);
    }
}
