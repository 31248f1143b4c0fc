/*
 * Tests ViewPdfActivity on PDFs built with makePdf and PDFBox. The PDFs are opened by path extra
 * or by content address, and most steps wait on loaded before checking. Page moves animate on the
 * main looper's clock, so waitForPage advances that clock while it polls. Read progress is checked
 * in Paper under a key derived from the file's absolute path. The last test drives
 * PdfPrintDocumentAdapter directly, through its layout and write callbacks.
 */
package telsator.com.br.pdf

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.github.barteksc.pdfviewer.PDFView
import io.paperdb.Paper
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import telsator.com.br.pdf.adapter.PdfPrintDocumentAdapter
import telsator.com.br.pdf.dialog.RateAppAfterReadDialog
import telsator.com.br.pdf.entity.ReadHistory
import telsator.com.br.pdf.extensions.generateIdentifier

class ViewPdfActivityTest : AppTestBase() {
    private val dir get() = Environment.getExternalStorageDirectory()

    private fun open(file: File) = launch(ViewPdfActivity::class.java, Intent().putExtra(ViewPdfActivity.ARG_PATH, file.path))

    private fun open(uri: Uri) = launch(ViewPdfActivity::class.java, Intent().setData(uri))

    private val ViewPdfActivity.pdf get() = findViewById<PDFView>(R.id.pdfview)

    /** Waits for the PDF to load and for the viewer to jump to the last read page. */
    private fun ViewPdfActivity.loaded() = apply { waitFor { findViewById<View>(R.id.loading_content).visibility != View.VISIBLE } }

    /** Lets page animations run: they advance with the looper's clock. */
    private fun waitForPage(activity: ViewPdfActivity, page: Int) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        activity.pdf.currentPage == page
    }

    /**
     * single() fails unless exactly one fragment of that class is attached.
     */
    private fun <T : DialogFragment> ViewPdfActivity.dialogOf(cls: Class<T>) =
        supportFragmentManager.fragments.filterIsInstance(cls).single().dialog!!

    /** Opens document info from the menu and, unless told it stays empty, waits for its title to be filled. */
    private fun infoOf(activity: ViewPdfActivity, filled: Boolean = true): Dialog {
        shadowOf(activity).clickMenuItem(R.id.documentInfo)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.dialogOf(ViewPdfActivity.DocumentInfoDialog::class.java).also { info ->
            if (filled) waitFor { info.findViewById<TextView>(R.id.titleText).text.isNotEmpty() }
        }
    }

    @Test
    fun opensAndRendersPdfWithFirstPageInDrawer() {
        val activity = open(makePdf(File(dir, "book.pdf"), "one", "two")).loaded()
        assertEquals(2, activity.pdf.pageCount)
        // Reads the viewer's private cacheManager by reflection and waits until it holds at least
        // one rendered page part.
        val cache = ReflectionHelpers.getField<Any>(activity.pdf, "cacheManager")
        waitFor { ReflectionHelpers.callInstanceMethod<List<*>>(cache, "getPageParts").isNotEmpty() }
        val drawer = activity.findViewById<ListView>(R.id.leftDrawer)
        // A PDF with no outline gets a single drawer entry, the first_page string.
        waitFor { drawer.adapter.count == 1 }
        assertEquals(activity.getString(R.string.first_page), drawer.adapter.getItem(0))
        // Without a title in the metadata, document info shows the file name.
        assertEquals("book.pdf", infoOf(activity).findViewById<TextView>(R.id.titleText).text)
    }

    @Test
    fun goToPageDialogJumpsAndNextOpeningResumesThere() {
        val file = makePdf(File(dir, "book.pdf"), "one", "two")
        val activity = open(file).loaded()
        activity.findViewById<View>(R.id.pageNumberBlock).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.dialogOf(ViewPdfActivity.PageSelectionDialog::class.java) as AlertDialog
        val number = dialog.findViewById<EditText>(R.id.targetPageNumber)!!
        // A number far past the two pages is refused, and the dialog stays open after OK.
        number.setText("99999999999")
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        number.setText("2")
        // Pages are typed counting from 1 but currentPage counts from 0, so typing "2" leads to
        // page 1.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitForPage(activity, 1)
        // The progress is saved under "read_history-" plus the generateIdentifier of the absolute
        // path, with lastPage 1 counting from 0.
        waitFor { Paper.book().read<ReadHistory>("read_history-" + file.absolutePath.generateIdentifier())?.lastPage == 1 }
        waitForPage(open(file).loaded(), 1)
    }

    @Test
    fun drawerListsOutlineAndDocumentInfoShowsMetadata() {
        val file = File(dir, "outlined.pdf")
        // Adds outline entries for pages 0 and 1, plus a title and an author, and saves the result
        // over the same file.
        PDDocument.load(makePdf(file, "one", "two").readBytes()).use { doc ->
            doc.documentCatalog.documentOutline = PDDocumentOutline().apply {
                listOf("Start", "Chapter 2").forEachIndexed { i, title ->
                    addLast(PDOutlineItem().apply { this.title = title; destination = PDPageFitDestination().apply { page = doc.getPage(i) } })
                }
            }
            doc.documentInformation.title = "A Title"
            doc.documentInformation.author = "An Author"
            doc.save(file)
        }
        val activity = open(file).loaded()
        val drawer = activity.findViewById<ListView>(R.id.leftDrawer)
        waitFor { drawer.adapter.count == 2 }
        assertEquals(listOf("Start", "Chapter 2"), (0..1).map { drawer.adapter.getItem(it) })
        // Clicking the second entry jumps to page 1.
        drawer.performItemClick(null, 1, 1)
        waitForPage(activity, 1)

        val info = infoOf(activity)
        assertEquals("A Title", info.findViewById<TextView>(R.id.titleText).text)
        assertEquals("An Author", info.findViewById<TextView>(R.id.authorText).text)
    }

    @Test
    fun rateYesAfterReadingStopsAskingAndClosesViewer() {
        val file = makePdf(File(dir, "book.pdf"), "one")
        // The viewer asks on one back press in five, at random.
        val viewer = generateSequence { open(file).apply { onBackPressed() } }.take(200).first { !it.isFinishing }
        shadowOf(Looper.getMainLooper()).idle()
        viewer.dialogOf(RateAppAfterReadDialog::class.java).findViewById<View>(R.id.yes).performClick()
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("mustShowRateDialog", true))
        assertTrue(viewer.isFinishing)
        // The rating link uses the market scheme.
        assertEquals("market", nextStarted(viewer)!!.data!!.scheme)
    }

    @Test
    fun pdfFromContentAddressIsSharedAndOneWithoutFilePathOpensWithoutCrash() {
        // Registers the provider so the viewer can read the content address it is given.
        Robolectric.setupContentProvider(LocalFilesProvider::class.java, LocalFilesProvider.AUTHORITY)
        val pdf = makePdf(File(dir, "Download/sent.pdf"), "one")
        val viewer = open(LocalFilesProvider.uriFor(pdf)).loaded()
        shadowOf(viewer).clickMenuItem(R.id.share)
        // Share goes through a chooser, and its stream must read back the same bytes as the PDF.
        val stream = nextStarted(viewer)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(pdf.readBytes(), app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
        // The app's own FileProvider, as most providers, gives no file path for its addresses.
        val crashes = crashesOf {
            // filled is false because the title may stay empty when the address gives no file
            // path.
            infoOf(open(FileProvider.getUriForFile(app, app.getString(R.string.file_provider_authority), pdf)).loaded(), filled = false)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun printOfPdfThatIsGoneSaysSo() {
        val pdf = makePdf(File(dir, "print.pdf"), "one")
        val viewer = open(pdf).loaded()
        // The file is deleted after loading, so printing must end in the could-not-print toast
        // rather than a crash.
        pdf.delete()
        val crashes = crashesOf {
            shadowOf(viewer).clickMenuItem(R.id.print)
            waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.cold_not_print_file) }
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun printAdapterWritesPdfAndReportsAllPages() {
        val pdf = makePdf(File(dir, "print.pdf"), "one", "two")
        val adapter = PdfPrintDocumentAdapter(pdf.inputStream(), "print.pdf")
        val results = mutableListOf<Any>()
        val layout = object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { results.add(info.name) }
            override fun onLayoutCancelled() { results.add("cancelled") }
        }
        val attributes = PrintAttributes.Builder().build()
        // A signal cancelled beforehand must produce onLayoutCancelled, and a fresh one
        // onLayoutFinished with the document name.
        adapter.onLayout(null, attributes, CancellationSignal().apply { cancel() }, layout, null)
        adapter.onLayout(null, attributes, CancellationSignal(), layout, null)
        assertEquals(listOf("cancelled", "print.pdf"), results)

        val out = File(app.cacheDir, "out.pdf")
        fun write(): Any? {
            val destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY)
            var result: Any? = null
            // Only the second page is requested, yet the whole file is written byte for byte and
            // ALL_PAGES is reported.
            adapter.onWrite(arrayOf(PageRange(1, 1)), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<PageRange>) { result = pages }
                override fun onWriteFailed(error: CharSequence?) { result = "failed" }
            })
            // The descriptor is closed after each call, so the second write reopens out from
            // scratch.
            destination.close()
            return result
        }
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), write() as Array<*>)
        assertArrayEquals(pdf.readBytes(), out.readBytes())
        // The stream is spent after one write, so a second one, as after a change of printer, is reported failed.
        assertEquals("failed", write())
    }
}
