/*
 * Turns the image files named in the intent into one PDF with one page per image, and saves it to
 * the target file. Each image is resized, embedded, and drawn on a page sized exactly to it. Every
 * listener callback is posted to the UI thread, and the final intent opens ViewPdfActivity on the
 * saved file.
 */
package telsator.com.br.pdf.converter

import android.app.Activity
import android.content.Intent
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import telsator.com.br.pdf.ConversionActivity
import telsator.com.br.pdf.R
import telsator.com.br.pdf.ViewPdfActivity
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.isJpeg
import telsator.com.br.pdf.extensions.percentRelativeTo
import me.echodev.resizer.Resizer

class ImageToPdfConverter : Converter {

    override fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener) {
        async {
            val source = intent.getSerializableExtra(ConversionActivity.ARG_SOURCE) as ArrayList<File>
            val target = intent.getSerializableExtra(ConversionActivity.ARG_TARGET) as File

            context.runOnUiThread {
                conversionListener.onStart()
            }

            PDDocument().use { document ->
                source.forEachIndexed { index, next ->
                    context.runOnUiThread {
                        val description = context.getString(R.string.converting_file, next.name)
                        // The step is posted before its image is processed, so progress comes from
                        // the zero-based index, and the last step uses size - 1.
                        conversionListener.onStep(index.percentRelativeTo(source.size), description)
                    }

                    // The target length is the A4 width in points, 595.27, truncated to 595.
                    val resizer = Resizer(context).setTargetLength(PDRectangle.A4.width.toInt()).setSourceImage(next)
                    val bitmap = resizer.resizedBitmap

                    // JPEG sources stay lossy through JPEGFactory, and every other format is
                    // embedded losslessly.
                    val raw = if (next.isJpeg())
                        JPEGFactory.createFromImage(document, bitmap)
                    else LosslessFactory.createFromImage(document, bitmap)

                    // The page matches the image, one point per pixel, so drawing at the origin
                    // fills it exactly.
                    val box = PDRectangle(0f, 0f, raw.width.toFloat(), raw.height.toFloat())
                    val page = PDPage(box)
                    document.addPage(page)

                    PDPageContentStream(document, page).use { contentStream ->
                        contentStream.drawImage(raw, 0f, 0f)
                    }
                }

                // An empty source list still saves a zero-page document and reaches onComplete. An
                // exception on any image skips both the save and onComplete.
                document.save(target)
            }

            context.runOnUiThread {
                val result = Intent(context, ViewPdfActivity::class.java)
                                    .putExtra(ViewPdfActivity.ARG_PATH, target.absolutePath)

                conversionListener.onComplete(result)
            }
        }
    }
}
