/*
 * Follows the chain of activity starts from one entry intent, the way the app would run on a
 * device. The loop resolves the activity class, builds and sets it up, and keeps the last activity
 * that is not finishing as the screen. It then waits up to 3 for either the next started intent or
 * the activity finishing, and stops when no next intent was captured. Only after the chain ends
 * does it let the looper run, then print the visible texts and draw the screen to a PNG.
 */
package telsator.com.br.pdf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.net.URLConnection
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of starting the app (README): the launcher intent, or -Dopen=<file> sent with ACTION_VIEW,
 * then each started activity in turn; prints the screen that stays and saves it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTestBase() {
    @Test
    fun run() {
        // Reads the file to open from the "open" system property; when it is absent, the launcher
        // path is taken.
        val open = System.getProperty("open")
        var intent = if (open == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        } else {
            // Registers the provider so the activity that gets the content address can open it.
            Robolectric.setupContentProvider(LocalFilesProvider::class.java, LocalFilesProvider.AUTHORITY)
            val file = File(open).absoluteFile
            Intent(Intent.ACTION_VIEW).setDataAndType(LocalFilesProvider.uriFor(file), URLConnection.guessContentTypeFromName(file.name))
        }
        var screen: Activity? = null
        while (true) {
            // A VIEW intent has no component, so the package manager resolves it against the
            // manifest's filters. The !! fails the run when no activity matches.
            val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            // Setting the class name on the intent makes the activity see the same explicit intent
            // it was built with.
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent.setClassName(app, name)).setup().get()
            // A finishing activity, such as one that only hands off, is never kept as the screen.
            if (!activity.isFinishing) screen = activity
            var next: Intent? = null
            // The started intent is captured into next from inside the condition. If waitFor
            // throws, next keeps whatever was captured, and a null ends the loop.
            runCatching { waitFor(3) { nextStarted(activity)?.also { next = it } != null || activity.isFinishing } }
            intent = next ?: break
        }
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) } // lets it settle
        val view = screen!!.window.decorView
        println("Screen: ${screen.javaClass.simpleName}, title: ${screen.title}")
        printTexts(view)
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gets a 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    /**
     * Walks the views depth-first and skips a hidden view together with its whole subtree. A
     * WebView prints the data it last received through loadDataWithBaseURL, as recorded by its
     * shadow.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is WebView) println("  ${shadowOf(view).lastLoadDataWithBaseURL?.data}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
