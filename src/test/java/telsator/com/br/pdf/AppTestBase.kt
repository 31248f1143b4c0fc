/*
 * Gives every test a reset device, plus helpers to launch screens, pump the main looper until
 * background work lands, collect crashes of background threads and write sample PDFs with PDFBox.
 * Tests chain them: launch a screen, act on it, then waitFor the expected state, because results
 * posted to the main looper arrive only when it is idled.
 */
package telsator.com.br.pdf

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import io.paperdb.Paper
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import needle.Needle
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

/**
 * Runs the app as a device would: an ANDROID_ID, a data partition and the storage permissions granted.
 * The public folders (Pictures, Documents) sit in the storage root, and FileProvider's roots, kept from an
 * earlier test's folders, are dropped, and so is Paper's store, which keeps an earlier test's folder.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // The data partition gets 1000 blocks with 250 free and 250 available; MainActivityTest
        // reads these figures back as the free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Paper.book().destroy()
    }

    /**
     * setClass points any intent, including one taken from another screen, at cls; setup drives
     * the activity from create through to resumed and visible.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** Runs the main looper until [done] holds, while background tasks finish. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Checked after done(), so a condition that already holds returns even past the
            // deadline; otherwise check throws IllegalStateException("timed out").
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** What background tasks throw uncaught while [block] runs and until they end: on a device each ends the app. */
    fun crashesOf(block: () -> Unit): List<Throwable> {
        val crashes = mutableListOf<Throwable>()
        val old = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler catches exceptions from any thread that has no handler of its own;
        // finally restores the old one even when block throws.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            block()
            // Needle runs 3 tasks at once, so these 3 all start only when the earlier ones have ended.
            val drained = CountDownLatch(3)
            // Each task counts down and then waits for the other two, so none ends before all
            // three have started; the 10-second await keeps a task from hanging forever.
            repeat(3) { Needle.onBackgroundThread().execute { drained.countDown(); drained.await(10, TimeUnit.SECONDS) } }
            waitFor { drained.count == 0L }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old)
        }
        return crashes
    }

    /** Writes a PDF with one page for each text. */
    fun makePdf(file: File, vararg pages: String): File {
        // Parent folders are made first, because save opens the file directly and does not create
        // them.
        file.parentFile!!.mkdirs()
        PDDocument().use { doc ->
            pages.forEach { text ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 12f)
                    // Text starts 72 points from the left and 700 from the bottom of PDFBox's
                    // default Letter page, one line on each page.
                    it.newLineAtOffset(72f, 700f)
                    it.showText(text)
                    it.endText()
                }
            }
            doc.save(file)
        }
        return file
    }
}
