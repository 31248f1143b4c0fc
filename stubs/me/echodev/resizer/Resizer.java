// Stands in for echodev's Resizer, which is not served here: decodes an image file and scales it so its longer
// side is the target length, keeping the aspect ratio.
package me.echodev.resizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.IOException;

public class Resizer {
    private int targetLength;
    private File source;

    /**
     * Ignores the context and sets no defaults, so targetLength stays 0 until set, unlike the
     * library's constructor, which sets defaults.
     */
    public Resizer(Context context) {}

    public Resizer setTargetLength(int targetLength) {
        this.targetLength = targetLength;
        return this;
    }

    public Resizer setSourceImage(File source) {
        this.source = source;
        return this;
    }

    public Bitmap getResizedBitmap() throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) throw new IOException("Cannot decode " + source);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (w >= h) {
            h = Math.max(1, Math.round((float) h * targetLength / w));
            w = targetLength;
        } else {
            w = Math.max(1, Math.round((float) w * targetLength / h));
            h = targetLength;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
