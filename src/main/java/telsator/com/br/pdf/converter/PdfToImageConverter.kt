/*
 * Renders every page of each selected PDF to a JPEG, giving each source its own subfolder inside
 * the target directory. Inside the async block it reads the source list and target folder from the
 * intent, reports start, then progress per file and per page. When done it hands the listener an
 * intent that lists the target directory filtered to jpg. Every listener call goes through
 * runOnUiThread, while opening, rendering and writing stay inside the async block.
 */
package telsator.com.br.pdf.converter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import com.shockwave.pdfium.PdfiumCore
import java.io.File
import java.io.FileOutputStream
import telsator.com.br.pdf.ConversionActivity
import telsator.com.br.pdf.R
import telsator.com.br.pdf.VerDocumentosDiretorioActivity
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.leftPadding
import telsator.com.br.pdf.extensions.percentRelativeTo

class PdfToImageConverter : Converter {

    override fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener) {
        async {
            val listSources = intent.getSerializableExtra(ConversionActivity.ARG_SOURCE) as ArrayList<*>
            val dirTarget = intent.getSerializableExtra(ConversionActivity.ARG_TARGET) as File

            // Progress callbacks are posted to the activity's UI thread, so listener code can
            // touch views.
            context.runOnUiThread { conversionListener.onStart() }

            // Each element is cast to File, and one PdfiumCore plus one document are opened per
            // source.
            listSources.forEachIndexed { index, it ->
                val source = it as File
                try {
                    context.runOnUiThread {
                        conversionListener.onStep(
                            index.percentRelativeTo(listSources.size),
                            context.getString(R.string.converting_file, source.name)
                        )
                    }

                    val pdfiumCore = PdfiumCore(context)
                    val fi = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)
                    // Pages of report.pdf go to dirTarget/report, and an existing folder is
                    // reused.
                    val pasta = File(dirTarget, source.nameWithoutExtension)
                    if (!pasta.exists())
                        pasta.mkdir()

                    val pdfDocument = pdfiumCore.newDocument(fi)
                    val pageCount = pdfiumCore.getPageCount(pdfDocument)

                    // The inner try makes sure closeDocument runs whether rendering ends normally
                    // or throws.
                    try {
                        for (pageIndex in 0 until pageCount) {
                            context.runOnUiThread {
                                // With one source, progress follows pages (page 4 of 10 passes 4
                                // and 10). With several sources it stays at the file's index among
                                // the sources, and only the message changes per page.
                                if (listSources.size == 1)
                                    conversionListener.onStep(
                                        pageIndex.percentRelativeTo(pageCount),
                                        context.getString(R.string.converting_file_page, source.name, (pageIndex + 1).toString())
                                    )
                                else
                                    conversionListener.onStep(
                                        index.percentRelativeTo(listSources.size),
                                        context.getString(R.string.converting_file_page, source.name, (pageIndex + 1).toString())
                                    )
                            }

                            // The name uses the 1-based page number, so pageIndex 0 is written as
                            // page 1, left-padded with "0" to width 7.
                            val pageFile = File(pasta, "page-${(pageIndex + 1).leftPadding("0", 7)}.jpg")
                            if (!pageFile.exists())
                                pageFile.createNewFile()

                            pdfiumCore.openPage(pdfDocument, pageIndex)

                            // Point sizes are used directly as pixel dimensions, so pages render
                            // at one pixel per point.
                            val width = pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex)
                            val height = pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex)
                            // ARGB_8888 - best quality, high memory usage, higher possibility of OutOfMemoryError
                            // RGB_565 - little worse quality, twice less memory usage
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                            // Renders the whole page into the bitmap from origin 0,0 at its full
                            // width and height.
                            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, 0, 0, width, height)
                            //if you need to render annotations and form fields, you can use
                            //the same method above adding 'true' as last param

                            FileOutputStream(pageFile).use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                            }
                        }

                        pdfiumCore.closeDocument(pdfDocument) // important!
                    } catch (e: Exception) {
                        // Frees the native document even when a page fails, so the remaining pages
                        // of that file are skipped.
                        pdfiumCore.closeDocument(pdfDocument)
                    }
                } catch (e: Exception) {
                }
            }

            // Runs after every source has been tried, pointing the viewer at the parent target
            // directory with only the jpg extension allowed.
            context.runOnUiThread {
                val abrirLista = Intent(context, VerDocumentosDiretorioActivity::class.java)
                abrirLista.putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, dirTarget.absolutePath)

                val extensoes = arrayListOf<String>()
                extensoes.add("jpg")
                abrirLista.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, extensoes)

                conversionListener.onComplete(abrirLista)
            }
        }
    }
}
