/*
 * Robolectric tests for the text and image viewer activities and for the splash activities that
 * take a file another app sends with ACTION_VIEW. Each test writes small files under the external
 * storage directory, launches an activity with an intent, then checks what it shows or the intent
 * it starts next. Sent file and content URIs end up as a path or File extra on the viewer's
 * intent, and the image viewer's pages come from the opened file's folder.
 */
package telsator.com.br.pdf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.WebView
import androidx.viewpager.widget.ViewPager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ViewersTest : AppTestBase() {
    private val dir get() = Environment.getExternalStorageDirectory()

    private fun startedBy(activity: Activity): Intent {
        var next: Intent? = null
        // The lambda both stores and tests the result, so next keeps the intent that ended the
        // wait.
        waitFor { nextStarted(activity)?.also { next = it } != null }
        return next!!
    }

    private fun sent(cls: Class<out Activity>, uri: Uri, type: String) =
        startedBy(launch(cls, Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)))

    private fun pagerOf(activity: ViewImageActivity) =
        activity.findViewById<ViewPager>(R.id.container).also { pager -> waitFor { pager.adapter != null } }

    @Test
    fun textViewerShowsFileContent() {
        val text = File(dir, "notes.txt").apply { writeText("# Notes\nhello world") }
        val activity = launch(ViewTxtActivity::class.java, Intent().putExtra(ViewTxtActivity.ARG_PATH, text.path))
        val web = shadowOf(activity.findViewById<WebView>(R.id.markdownView))
        waitFor { web.lastLoadDataWithBaseURL != null }
        // The file is rendered as Markdown: the '# Notes' line becomes an h1 and the rest a
        // paragraph.
        assertEquals("<h1>Notes</h1>\n<p>hello world</p>\n", web.lastLoadDataWithBaseURL.data)
        // The title is the file name alone, not the path passed in.
        assertEquals("notes.txt", activity.title)
    }

    @Test
    fun textSentByAnotherAppOpensInTextViewer() {
        // Registers the provider under its authority so the content URI from uriFor can be opened.
        Robolectric.setupContentProvider(LocalFilesProvider::class.java, LocalFilesProvider.AUTHORITY)
        val text = File(dir, "Download/sent.txt").apply { parentFile!!.mkdirs(); writeText("sent text") }
        val next = sent(SplashTxtActivity::class.java, LocalFilesProvider.uriFor(text), "text/plain")
        assertEquals(ViewTxtActivity::class.java.name, next.component!!.className)
        // Reads the file at the passed path instead of comparing paths, so a copy made by the
        // splash passes as well as the original.
        assertEquals("sent text", File(next.getStringExtra(ViewTxtActivity.ARG_PATH)!!).readText())
    }

    @Test
    fun textSplashWithUnresolvableUriFinishesWithoutViewer() {
        // No provider is registered for this authority, so the URI cannot be opened.
        val splash = launch(SplashTxtActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://nobody/a.txt"), "text/plain"))
        waitFor { splash.isFinishing }
        assertNull(nextStarted(splash))
    }

    @Test
    fun imageViewerPagesThroughFolderAndConvertsShownImage() {
        val folder = File(dir, "Pictures").apply { mkdirs() }
        listOf("a.jpg", "b.PNG", "c.jpeg", ".hidden.jpg", "notes.txt").forEach { File(folder, it).writeText("x") }
        val activity = launch(ViewImageActivity::class.java, Intent().putExtra(ViewImageActivity.FILE, File(folder, "b.PNG")))
        val pager = pagerOf(activity)
        val adapter = pager.adapter!!
        // Three pages: a.jpg, b.PNG and c.jpeg; the upper-case extension still counts, while the
        // dot file and notes.txt are left out.
        assertEquals(3, adapter.count)
        assertEquals("b.PNG", adapter.getPageTitle(pager.currentItem))
        // Picks another page wherever b.PNG sits: from index 2 it goes to 1, from 0 or 1 it goes
        // to 2.
        pager.currentItem = if (pager.currentItem == 2) 1 else 2
        val shown = adapter.getPageTitle(pager.currentItem).toString()
        assertEquals(shown, activity.title)
        activity.findViewById<View>(R.id.convert).performClick()
        val next = nextStarted(activity)!!
        assertEquals(ConvertImageToPdfActivity::class.java.name, next.component!!.className)
        // The convert intent carries the absolute path of the page now shown, not of the file the
        // viewer was opened with.
        assertEquals(File(folder, shown).absolutePath, next.getStringExtra(ConvertImageToPdfActivity.FILE))
    }

    @Test
    fun imageViewerWithoutListedImagesSharesNothingAndShowsImageOfUnlistableFolder() {
        // A hidden image is left out of the pages, so share finds nothing to send.
        val hidden = File(dir, "Hidden/.photo.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        val viewer = launch(ViewImageActivity::class.java, Intent().putExtra(ViewImageActivity.FILE, hidden))
        assertEquals(0, pagerOf(viewer).adapter!!.count)
        shadowOf(viewer).clickMenuItem(R.id.share)
        assertNull(nextStarted(viewer))
        // A folder that cannot be listed (here, one that is gone) still shows the opened image.
        val crashes = crashesOf {
            val pager = pagerOf(launch(ViewImageActivity::class.java, Intent().putExtra(ViewImageActivity.FILE, File(dir, "gone/photo.jpg"))))
            assertEquals("photo.jpg", pager.adapter!!.getPageTitle(pager.currentItem))
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun imageSentByAnotherAppOpensInImageViewer() {
        Robolectric.setupContentProvider(LocalFilesProvider::class.java, LocalFilesProvider.AUTHORITY)
        val image = File(dir, "Download/photo.jpg").apply { parentFile!!.mkdirs(); writeText("jpeg bytes") }
        // Both a file URI and a content URI must reach the same viewer.
        for (uri in listOf(Uri.fromFile(image), LocalFilesProvider.uriFor(image))) {
            val next = sent(SplashViewImageActivity::class.java, uri, "image/jpeg")
            assertEquals(ViewImageActivity::class.java.name, next.component!!.className)
            // The image viewer takes a File extra, where the text viewer takes a String path.
            val file = next.getSerializableExtra(ViewImageActivity.FILE) as File
            assertEquals("jpeg bytes", file.readText())
            // Launching the viewer with the splash's own intent checks that this intent alone is
            // enough to open the image.
            val pager = pagerOf(launch(ViewImageActivity::class.java, next))
            assertEquals(file.name, pager.adapter!!.getPageTitle(pager.currentItem))
        }
    }
}
