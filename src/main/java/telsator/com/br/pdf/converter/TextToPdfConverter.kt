/*
 * Turns each selected plain-text file into a PDF in the destination folder, with one justified
 * Courier paragraph per input line. The sources and the target folder are read from the Intent
 * extras, and the work runs inside async. Listener calls are posted with runOnUiThread: onStart,
 * then one onStep per file, then onComplete. onComplete receives an Intent carrying the folder
 * path and a "pdf" extension list. An IOException on one file is logged, and the loop moves on to
 * the next file.
 */
package telsator.com.br.pdf.converter

import android.app.Activity
import android.content.Intent
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Scanner
import telsator.com.br.pdf.ConversionActivity
import telsator.com.br.pdf.R
import telsator.com.br.pdf.VerDocumentosDiretorioActivity
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.percentRelativeTo
import telsator.com.br.pdf.extensions.toFileWithNewExtension

class TextToPdfConverter : Converter {
    override fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener) {
        async {
            val files = intent.getSerializableExtra(ConversionActivity.ARG_SOURCE) as ArrayList<File>
            val destination = intent.getSerializableExtra(ConversionActivity.ARG_TARGET) as File

            context.runOnUiThread {
                conversionListener.onStart()
            }

            files.forEachIndexed { fileIndex, fileToConvert ->
                try {
                    context.runOnUiThread {
                        val percent = fileIndex.percentRelativeTo(files.size)
                        conversionListener.onStep(percent, context.getString(R.string.converting_file, fileToConvert.name))
                    }

                    // As with the text output, only the generated name is used, so the PDF is
                    // created directly inside destination.
                    val pdfFile = File(destination, fileToConvert.toFileWithNewExtension("pdf")!!.name)
                    if (!pdfFile.exists()) {
                        pdfFile.createNewFile()
                    }

                    val document = Document()

                    // Attaching the writer before open() makes everything added to the document
                    // stream into pdfFile. An existing file with that name is overwritten.
                    PdfWriter.getInstance(document, FileOutputStream(pdfFile))

                    // With mirroring on, left and right margins swap on even pages. Margins are
                    // set before open() so the first page has them too.
                    document.setMarginMirroring(true)
                    // iText takes the margins as left, right, top and bottom in points, at 72 per
                    // inch. That gives half an inch on the left, one inch on the right, one and a
                    // half inches at the top and two and a half inches at the bottom.
                    document.setMargins(36f, 72f, 108f, 180f)
                    document.topMargin()
                    document.open()

                    // The built-in Courier face is used with CP1252 encoding, so only characters
                    // in that code page can be drawn.
                    val courier = BaseFont.createFont("Courier", BaseFont.CP1252, BaseFont.EMBEDDED)
                    val myfont = Font(courier)
                    myfont.style = Font.NORMAL
                    myfont.size = 12f
                    // A blank paragraph goes in ahead of the text, so the first source line starts
                    // below it rather than at the top margin.
                    document.add(Paragraph("\n"))

                    Scanner(fileToConvert).use { scanner ->
                        while (scanner.hasNextLine()) {
                            // Each source line becomes its own paragraph. The appended newline
                            // means an empty line still adds vertical space, so blank lines in the
                            // text carry over into the PDF.
                            val paragraph = Paragraph("${scanner.nextLine()}\n", myfont)
                            paragraph.alignment = Element.ALIGN_JUSTIFIED
                            document.add(paragraph)
                        }
                    }

                    // close() finishes the PDF and releases the FileOutputStream that was handed
                    // to the writer.
                    document.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            context.runOnUiThread {
                val intentResult = Intent(context, VerDocumentosDiretorioActivity::class.java)
                intentResult.putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, destination.absolutePath)
                intentResult.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("pdf"))

                conversionListener.onComplete(intentResult)
            }
        }
    }
}
