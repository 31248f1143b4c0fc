/*
 * Loads previews into an ImageView with Picasso. Image files are loaded and scaled directly. PDFs
 * get a JPEG of the first page, rendered with Pdfium and cached under the activity's cache
 * directory. showPdfPreview runs its file work inside imageView.async and posts each Picasso load
 * with runOnUiThread. Both preview functions do nothing when the view's context is not an
 * Activity.
 */
package telsator.com.br.pdf.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.ImageView
import com.shockwave.pdfium.PdfiumCore
import com.squareup.picasso.Picasso
import java.io.File
import telsator.com.br.pdf.R
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.generateIdentifier

fun showImagePreview(file: File, imageView: ImageView) {
    if (imageView.context !is Activity) {
        return
    }

    if (file.exists()) {
        Picasso.with(imageView.context)
                .load(file)
                .resize(350, 500)
                .centerInside()
                .into(imageView)
    } else {
        Picasso.with(imageView.context)
                .load(R.drawable.ic_image_preview_red_24dp)
                .into(imageView)
    }
}

fun showPdfPreview(pdfFile: File, imageView: ImageView) {
    if (imageView.context !is Activity) {
        return
    }

    imageView.async {
        try {
            val activity = imageView.context as Activity
            // Thumbnails are cached in the activity's cache directory
            val thumbName = pdfFile.generateIdentifier()
            val thumbFile = File(activity.cacheDir!!, thumbName)
            // Renders only when no cached thumbnail exists for this identifier, so a thumbnail
            // written earlier is reused.
            if (!thumbFile.exists()) {
                generatePdfThumb(pdfFile, thumbFile, imageView.context)
            }

            // Checked again because generatePdfThumb catches its own errors and may leave no file,
            // and in that case the PDF icon is shown instead.
            if (thumbFile.exists()) {
                activity.runOnUiThread {
                    Picasso.with(imageView.context)
                            .load(thumbFile)
                            .resize(250, 350)
                            .noFade()
                            .into(imageView)
                }
            } else {
                activity.runOnUiThread {
                    Picasso.with(imageView.context)
                            .load(R.drawable.ic_picture_as_pdf_red_24dp)
                            .into(imageView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun generatePdfThumb(pdfFile: File, outputFile: File, context: Context) {
    try {
        Log.i("ShowPreview", pdfFile.absolutePath)
        val handle = PdfiumCore(context)
        val doc = handle.newDocument(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY))
        try {
            handle.openPage(doc, 0)

            val width = handle.getPageWidthPoint(doc, 0)
            val height = handle.getPageHeightPoint(doc, 0)
            // Page size in points is used as the pixel size, one pixel per point. RGB_565 takes
            // two bytes per pixel, so a 612 by 792 page needs about 970 KB.
            val image = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            handle.renderPageBitmap(doc, image, 0, 0, 0, width, height)

            // Quality 30 keeps the cached file small, since the thumbnail is later shown at 250 by
            // 350.
            outputFile.outputStream().use { out -> image.compress(Bitmap.CompressFormat.JPEG, 30, out) }
        } finally {
            // The document is closed even when rendering or writing fails.
            handle.closeDocument(doc)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
