/*
 * Extracts the text of each selected PDF into a .txt file in the destination folder and reports
 * progress to a ConversionListener. The list of sources and the target folder come from the Intent
 * extras keyed by ConversionActivity. The work runs inside the async block, and every listener
 * call is posted with runOnUiThread. The calls come in this order: onStart, then onStep for each
 * file and each page, then onComplete. A file that throws IOException is logged and skipped, and
 * onComplete still fires after the loop.
 */
package telsator.com.br.pdf.converter

import android.app.Activity
import android.content.Intent
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfReaderContentParser
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import telsator.com.br.pdf.ConversionActivity
import telsator.com.br.pdf.R
import telsator.com.br.pdf.VerDocumentosDiretorioActivity
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.percentRelativeTo
import telsator.com.br.pdf.extensions.toFileWithNewExtension

class PdfToTextConverter : Converter {
    override fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener) {
        async {
            val files = intent.getSerializableExtra(ConversionActivity.ARG_SOURCE) as ArrayList<File>
            val destination = intent.getSerializableExtra(ConversionActivity.ARG_TARGET) as File

            context.runOnUiThread {
                conversionListener.onStart()
            }

            files.forEachIndexed { fileIndex, fileToConvert ->
                var reader: PdfReader? = null
                try {
                    context.runOnUiThread {
                        // The percentage depends only on the file index, so the per-page steps
                        // below repeat this value and only their message changes.
                        val percent = fileIndex.percentRelativeTo(files.size)
                        conversionListener.onStep(percent, context.getString(R.string.converting_file, fileToConvert.name))
                    }

                    reader = PdfReader(fileToConvert.absolutePath);
                    val parser = PdfReaderContentParser(reader)

                    // Only the name is kept from toFileWithNewExtension, so the output always
                    // lands in destination, whatever folder the source was in. FileOutputStream
                    // truncates any existing file with that name.
                    val textFile = File(destination, fileToConvert.toFileWithNewExtension("txt")!!.name)
                    if (!textFile.exists()) {
                        textFile.createNewFile()
                    }

                    PrintWriter(FileOutputStream(textFile)).use { out ->
                        for (pageNum in 1..reader.numberOfPages) {
                            context.runOnUiThread {
                                val percent = fileIndex.percentRelativeTo(files.size)
                                conversionListener.onStep(percent, context.getString(R.string.converting_file_page, fileToConvert.name, pageNum.toString()))
                            }

                            // A fresh strategy for each page keeps one page's extracted text from
                            // mixing with the previous page's.
                            val strategy = parser.processContent(pageNum, SimpleTextExtractionStrategy())
                            out.println(strategy.resultantText)
                        }
                    }
                    reader.close()
                } catch (e: IOException) {
                    reader?.close()
                    e.printStackTrace()
                }
            }

            context.runOnUiThread {
                val intentResult = Intent(context, VerDocumentosDiretorioActivity::class.java)
                intentResult.putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, destination.absolutePath)
                // The Intent carries the folder path and a "txt" extension list, and onComplete
                // receives it to decide what to do with it.
                intentResult.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("txt"))

                conversionListener.onComplete(intentResult)
            }
        }
    }
}
