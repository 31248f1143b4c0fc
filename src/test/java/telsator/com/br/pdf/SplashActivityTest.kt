/*
 * Tests SplashActivity routing: from the launcher it goes to MainActivity, or to the stored
 * HOME_ACTIVITY, and it records the first run. A PDF sent through ACTION_VIEW is opened in the
 * viewer from a copy with identical bytes.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class SplashActivityTest : AppTestBase() {
    @Test
    fun launcherOpensMainActivity() {
        val activity = launch(SplashActivity::class.java, Intent(Intent.ACTION_MAIN))
        var next: Intent? = null
        // The first start may hand off later, so the next intent is captured from inside the wait.
        waitFor { nextStarted(activity)?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // FIRST_RUN is saved as false, while firstRun stays true for the run that saw it unset.
        assertEquals(false, PDFApplication.instance.preferences.getBoolean("FIRST_RUN", true))
        assertEquals(true, PDFApplication.instance.firstRun)

        // commit writes synchronously, so the next launch already reads the stored home activity.
        PDFApplication.instance.preferences.edit().putString("HOME_ACTIVITY", MyDocumentsActivity::class.java.name).commit()
        val again = launch(SplashActivity::class.java, Intent(Intent.ACTION_MAIN))
        assertEquals(MyDocumentsActivity::class.java.name, nextStarted(again)!!.component!!.className)
        assertEquals(false, PDFApplication.instance.firstRun)
    }

    @Test
    fun pdfSentByAnotherAppOpensInViewer() {
        val pdf = makePdf(File(Environment.getExternalStorageDirectory(), "Download/sent.pdf"), "one", "two")
        val activity = launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(pdf)))
        val next = nextStarted(activity)!!
        assertEquals(ViewPdfActivity::class.java.name, next.component!!.className)
        // The viewer gets a path to a copy, and the copy must match the sent file byte for byte.
        val copy = File(next.getStringExtra(ViewPdfActivity.ARG_PATH)!!)
        assertEquals(pdf.readBytes().toList(), copy.readBytes().toList())
    }
}
