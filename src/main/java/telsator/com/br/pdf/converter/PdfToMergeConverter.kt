/*
 * Merges the selected PDFs, in list order, into one target PDF using iText's PdfCopy. When done it
 * hands the listener an intent that opens the result in ViewPdfActivity. Progress is reported once
 * per source file on the UI thread.
 */
package telsator.com.br.pdf.converter

import android.app.Activity
import android.content.Intent
import com.itextpdf.text.Document
import com.itextpdf.text.pdf.PdfCopy
import com.itextpdf.text.pdf.PdfReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import telsator.com.br.pdf.ConversionActivity
import telsator.com.br.pdf.R
import telsator.com.br.pdf.ViewPdfActivity
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.percentRelativeTo

class PdfToMergeConverter : Converter {

    override fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener) {
        async {
            val listSources = intent.getSerializableExtra(ConversionActivity.ARG_SOURCE) as ArrayList<File>
            val fileTarget = intent.getSerializableExtra(ConversionActivity.ARG_TARGET) as File

            context.runOnUiThread { conversionListener.onStart() }

            // The document must be opened before any page is added. It is closed before the
            // stream, so the finished PDF is written first.
            FileOutputStream(fileTarget).use { out ->
                val document = Document()
                val copy = PdfCopy(document, out)

                document.open()

                listSources.forEachIndexed { index, file ->
                    context.runOnUiThread {
                        // Reports the file's index among the sources, so the last step never
                        // reaches the full count.
                        conversionListener.onStep(index.percentRelativeTo(listSources.size), context.getString(R.string.converting_file, file.name))
                    }

                    FileInputStream(file).use { inputStream ->
                        val reader = PdfReader(inputStream)
                        val n = reader.numberOfPages
                        // iText numbers pages from 1, so a 3-page source adds pages 1, 2 and 3.
                        for (page in 1..n) {
                            copy.addPage(copy.getImportedPage(reader, page))
                        }

                        // The copy's data for this reader is freed only after all its pages are
                        // imported, and then the reader is closed.
                        copy.freeReader(reader)
                        reader.close()
                    }
                }

                document.close()
            }

            // Runs only after the output stream is closed, so the viewer gets a complete file.
            context.runOnUiThread {
                val abrirVisualizadorPadrao = Intent(context, ViewPdfActivity::class.java)
                abrirVisualizadorPadrao.putExtra(ViewPdfActivity.ARG_PATH, fileTarget.absolutePath)

                conversionListener.onComplete(abrirVisualizadorPadrao)
            }
        }
    }

}
