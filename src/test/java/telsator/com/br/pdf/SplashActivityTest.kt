package telsator.com.br.pdf

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test

class SplashActivityTest : AppTestBase() {
    @Test
    fun launcherOpensMainActivity() {
        val activity = launch(SplashActivity::class.java, Intent(Intent.ACTION_MAIN))
        var next: Intent? = null
        waitFor { nextStarted(activity)?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        launch(MainActivity::class.java, next!!)
        waitFor(2) { false }
    }
}
