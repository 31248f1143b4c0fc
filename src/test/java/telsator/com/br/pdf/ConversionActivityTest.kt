/*
 * Drives ConversionActivity directly with a PDF-to-text job and checks how the rate prompt holds
 * back the result screen: with the prompt the result waits until the user picks Later, and without
 * it the result opens as soon as the work ends.
 */
package telsator.com.br.pdf

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Environment
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import telsator.com.br.pdf.converter.PdfToTextConverter
import telsator.com.br.pdf.dialog.RateAppDialog

class ConversionActivityTest : AppTestBase() {
    /**
     * The target is Documents/texts under the storage root and is created on every access; the
     * sources sit one level up, in Documents.
     */
    private val folder get() = File(Environment.getExternalStorageDirectory(), "Documents/texts").apply { mkdirs() }

    /** Converts two PDFs to text as ConvertPdfToTextActivity starts it, animations off (else idle() plays the day-long one). */
    private fun start(): ConversionActivity {
        ValueAnimator.setDurationScale(0f)
        val sources = arrayListOf(makePdf(File(folder.parentFile, "a.pdf"), "a"), makePdf(File(folder.parentFile, "b.pdf"), "b"))
        return launch(ConversionActivity::class.java, Intent()
            .putExtra(ConversionActivity.ARG_CONVERTER, PdfToTextConverter::class.java.name)
            .putExtra(ConversionActivity.ARG_SOURCE, sources).putExtra(ConversionActivity.ARG_TARGET, folder))
    }

    private fun assertResult(result: Intent?) {
        assertEquals(VerDocumentosDiretorioActivity::class.java.name, result!!.component!!.className)
        assertEquals(folder.absolutePath, result.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO))
    }

    @Test
    fun ratePromptStaysOnBackThenLaterOpensResult() {
        val activity = start()
        var dialog: RateAppDialog? = null
        waitFor { activity.supportFragmentManager.fragments.filterIsInstance<RateAppDialog>().firstOrNull()?.also { dialog = it } != null }
        // With two sources the bar reads 50, one file of two, when the prompt shows, and no screen
        // has started yet.
        assertEquals(50, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("50%", activity.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(null, nextStarted(activity))
        // Back must leave the prompt open; only its Later button lets the result open.
        dialog!!.dialog!!.onBackPressed()
        assertTrue(dialog!!.dialog!!.isShowing)
        dialog!!.dialog!!.findViewById<View>(R.id.later).performClick()
        assertResult(nextStarted(activity))
        assertTrue(activity.isFinishing)
        // The second source's text file exists by the time the result opens.
        assertTrue(File(folder, "b.txt").exists())
    }

    @Test
    fun withoutRatePromptResultOpensAtOnce() {
        // Turning mustShowRateDialog off before launch is what skips the prompt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mustShowRateDialog", false).commit()
        val activity = start()
        var result: Intent? = null
        waitFor { nextStarted(activity)?.also { result = it } != null }
        assertResult(result)
        assertTrue(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.fragments.none { it is RateAppDialog })
    }
}
