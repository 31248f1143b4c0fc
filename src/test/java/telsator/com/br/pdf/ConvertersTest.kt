/*
 * Runs each conversion end to end as a user would: open the screen, return picked files from the
 * folder browser, press convert, name the output in the dialog, then run the ConversionActivity it
 * starts and inspect the result intent and the written files with PDFBox and ImageIO. Camera tests
 * play the camera app against CameraActivity, and one test follows the scanner splash into the
 * image screen. Native graphics mode makes images really decode and render rather than being
 * stubbed.
 */
package telsator.com.br.pdf

import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConvertersTest : AppTestBase() {
    /**
     * storage is the root and documents is its Documents folder; every conversion writes its
     * output under documents.
     */
    private val storage get() = Environment.getExternalStorageDirectory()
    private val documents get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)

    @Before
    fun rated() {
        documents.mkdirs() // present on a device
        ValueAnimator.setDurationScale(0f) // animations off, else idle() plays the conversion's day-long one
        // With the prompt off, ConversionActivity opens its result as soon as the work ends, so
        // convert can simply wait for it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mustShowRateDialog", false).commit()
    }

    /** Opens [cls] as the home screen does, picks [files], converts into [name] (confirmed with the keyboard's Done when [done]); returns the result screen's intent. */
    private fun convert(cls: Class<out Activity>, files: List<File>, name: String, intent: Intent = Intent(), done: Boolean = false): Intent {
        val activity = launch(cls, intent) as AppCompatActivity
        // Launching the screen starts the picker on its own, so the first started intent must be
        // the folder browser, whose result is faked below.
        val pick = nextStarted(activity)!!
        assertEquals(VerDocumentosDiretorioActivity::class.java.name, pick.component!!.className)
        // The files are wrapped in an ArrayList so that putExtra takes them as a Serializable,
        // which a plain List is not.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            Intent().putExtra(VerDocumentosDiretorioActivity.FILES, ArrayList(files)))
        val button = activity.findViewById<View>(R.id.convert)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The naming dialog can appear after background work, so the test waits for any
        // DialogFragment and then takes the last fragment as that dialog.
        waitFor { activity.supportFragmentManager.fragments.any { it is DialogFragment } }
        val dialog = (activity.supportFragmentManager.fragments.last() as DialogFragment).dialog as AlertDialog
        val edit = dialog.findViewById<EditText>(R.id.newFileName)!!.apply { setText(name) }
        // done confirms with the keyboard's Done action instead of the OK button, so the tests
        // cover both ways to confirm.
        if (done) edit.onEditorAction(EditorInfo.IME_ACTION_DONE) else dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var next: Intent? = null
        waitFor { nextStarted(activity)?.also { next = it } != null }
        // The dialog only records a start of ConversionActivity, because Robolectric does not run
        // started activities; the test launches it by hand with the same intent.
        assertEquals(ConversionActivity::class.java.name, next!!.component!!.className)
        val conversion = launch(ConversionActivity::class.java, next!!)
        var result: Intent? = null
        waitFor(30) { nextStarted(conversion)?.also { result = it } != null }
        return result!!
    }

    /**
     * Writes a black 300×400 image in the given format to Pictures under the storage root.
     */
    private fun image(name: String, format: String) = File(storage, "Pictures/$name").also {
        it.parentFile!!.mkdirs()
        ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), format, it)
    }

    private fun pages(pdf: File) = PDDocument.load(pdf).use { it.numberOfPages }

    /**
     * Extracted text is split into lines, trimmed, and cleared of blank lines, so layout spacing
     * cannot change the result.
     */
    private fun lines(pdf: File) = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }.lines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun assertBrowser(result: Intent, folder: File) {
        assertEquals(VerDocumentosDiretorioActivity::class.java.name, result.component!!.className)
        assertEquals(folder.absolutePath, result.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO))
    }

    @Test
    fun imagesToPdf() {
        val result = convert(ConvertImageToPdfActivity::class.java, listOf(image("a.jpg", "jpg"), image("b.png", "png")), "album",
            Intent().putExtra(ConvertImageToPdfActivity.MODE, ConvertImageToPdfActivity.MODE_DEFAULT))
        // Image to PDF opens the viewer on the new file instead of the folder browser, with one
        // page per image, so two pages here.
        assertEquals(ViewPdfActivity::class.java.name, result.component!!.className)
        // The name "album" gains .pdf and the file lands in Documents.
        val pdf = File(documents, "album.pdf")
        assertEquals(pdf.absolutePath, result.getStringExtra(ViewPdfActivity.ARG_PATH))
        assertEquals(2, pages(pdf))
    }

    @Test
    fun cancellingThePickerKeepsTheListedFilesAndAPreloadedImageCanBeConverted() {
        val images = arrayListOf(image("a.jpg", "jpg"), image("b.png", "png"))
        val pdfs = arrayListOf(makePdf(File(storage, "Download/one.pdf"), "a"), makePdf(File(storage, "Download/two.pdf"), "b"))
        val texts = arrayListOf(File(storage, "a.txt").apply { writeText("a") }, File(storage, "b.txt").apply { writeText("b") })
        // Each pair is a screen and files of the type it converts; the same MODE extra is passed
        // to all of them alike.
        for ((cls, picked) in listOf(ConvertImageToPdfActivity::class.java to images, MergePdfActivity::class.java to pdfs,
                ConvertPdfToImageActivity::class.java to pdfs, ConvertPdfToTextActivity::class.java to pdfs, ConvertTextToPdfActivity::class.java to texts)) {
            val activity = launch(cls, Intent().putExtra(ConvertImageToPdfActivity.MODE, ConvertImageToPdfActivity.MODE_DEFAULT))
            shadowOf(activity).receiveResult(nextStarted(activity)!!, Activity.RESULT_OK, Intent().putExtra(VerDocumentosDiretorioActivity.FILES, picked))
            activity.findViewById<View>(R.id.add).performClick()
            // A cancelled second pick must neither finish the screen nor drop the two files
            // already listed.
            shadowOf(activity).receiveResult(nextStarted(activity)!!, Activity.RESULT_CANCELED, null)
            assertFalse(activity.isFinishing)
            assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        }
        // FILE with one image path fills the list in advance, so convert shows without any pick.
        val preloaded = launch(ConvertImageToPdfActivity::class.java, Intent().putExtra(ConvertImageToPdfActivity.FILE, images[0].path))
        assertEquals(View.VISIBLE, preloaded.findViewById<View>(R.id.convert).visibility)
    }

    @Test
    fun pdfToImages() {
        val pdf = makePdf(File(storage, "Download/book.pdf"), "one", "two")
        val result = convert(ConvertPdfToImageActivity::class.java, listOf(pdf), "pics")
        val folder = File(documents, "pics")
        assertBrowser(result, folder)
        // Each source PDF gets its own folder, named after it, inside the chosen output folder;
        // pages are numbered from 1 with seven digits.
        val jpegs = File(folder, "book").listFiles()!!.sorted()
        assertEquals(listOf("page-0000001.jpg", "page-0000002.jpg"), jpegs.map { it.name })
        // 612 is the width in points of makePdf's default page, so pages render at one pixel per
        // point.
        jpegs.forEach { assertEquals(612, ImageIO.read(it).width) }
    }

    @Test
    fun pdfToText() {
        val pdf = makePdf(File(storage, "Download/note.pdf"), "Hello PDF")
        // note.pdf becomes note.txt in the texts folder, and done = true confirms with the
        // keyboard.
        val result = convert(ConvertPdfToTextActivity::class.java, listOf(pdf), "texts", done = true)
        val folder = File(documents, "texts")
        assertBrowser(result, folder)
        assertEquals("Hello PDF", File(folder, "note.txt").readText().trim())
    }

    @Test
    fun textToPdf() {
        val txt = File(storage, "Download/poem.txt").apply { parentFile!!.mkdirs(); writeText("Roses are red\nViolets are blue\n") }
        val result = convert(ConvertTextToPdfActivity::class.java, listOf(txt), "pdfs")
        val folder = File(documents, "pdfs")
        assertBrowser(result, folder)
        // Each line of the text file comes back as its own extracted line, in order.
        assertEquals(listOf("Roses are red", "Violets are blue"), lines(File(folder, "poem.pdf")))
    }

    @Test
    fun mergePdfs() {
        val one = makePdf(File(storage, "Download/one.pdf"), "a")
        val two = makePdf(File(storage, "Download/two.pdf"), "b", "c")
        // Naming the output "merged.pdf" yields merged.pdf, not merged.pdf.pdf, so a typed
        // extension is kept.
        val result = convert(MergePdfActivity::class.java, listOf(one, two), "merged.pdf", done = true)
        val pdf = File(documents, "merged.pdf")
        assertEquals(pdf.absolutePath, result.getStringExtra(ViewPdfActivity.ARG_PATH))
        assertEquals(3, pages(pdf))
        // Pages keep source order: the one page of one, then the two pages of two.
        assertEquals(listOf("a", "b", "c"), lines(pdf))
    }

    /** Plays the camera app for [capture]'s screen: writes a JPEG to EXTRA_OUTPUT when [ok]; returns the screen. */
    private fun camera(capture: Intent, ok: Boolean): Activity {
        assertEquals(CameraActivity::class.java.name, capture.component!!.className)
        val screen = launch(CameraActivity::class.java, capture)
        // CameraActivity starts the capture when it is created, so its first started intent is the
        // camera request.
        val ask = nextStarted(screen)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ask.action)
        // The JPEG is written through the FileProvider URI from EXTRA_OUTPUT, as a camera app
        // would write it.
        if (ok) app.contentResolver.openOutputStream(ask.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        // Either way the camera's result carries no data intent.
        shadowOf(screen).receiveResult(ask, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
        return screen
    }

    @Test
    fun scannerTakesAPhotoIntoImageToPdf() {
        val splash = launch(ScannerSplashActivity::class.java)
        // Advancing the looper by one second lets the splash start its next screen, which must be
        // the image screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val activity = launch(ConvertImageToPdfActivity::class.java, nextStarted(splash)!!)
        // The image screen opened from the scanner asks for a photo at once through
        // CameraActivity.
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        val shot = shadowOf(camera(capture, true))
        val photo = shot.resultIntent.getSerializableExtra(CameraActivity.FILE) as File
        // The photo is in the Pictures folder, and its height of 400 shows it is the JPEG the fake
        // camera wrote.
        assertEquals(File(storage, "Pictures"), photo.parentFile)
        assertEquals(400, ImageIO.read(photo).height)
        // CameraActivity's result goes back to the image screen unchanged and lists the one photo.
        shadowOf(activity).receiveResult(capture, shot.resultCode, shot.resultIntent)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.convert).visibility)

        // The camera menu item starts another capture; cancelling it leaves the screen open with
        // its one photo.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.camera))
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        val cancelled = shadowOf(camera(again, false))
        shadowOf(activity).receiveResult(again, cancelled.resultCode, cancelled.resultIntent)
        assertFalse(activity.isFinishing)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
