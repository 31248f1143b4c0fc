/*
 * Checks the home screen: its two tile grids and where they lead, the free-space figures of
 * AppTestBase's partition, the privacy policy menu item, and that a denied storage permission is
 * not asked for again on resume.
 */
package telsator.com.br.pdf

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTestBase() {
    /**
     * Each tile view is built directly from the adapter, so the test does not depend on the grid's
     * layout pass.
     */
    private fun tiles(grid: GridView) = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
    private fun label(tile: View) = tile.findViewById<TextView>(R.id.homeItemTextDescription).text.toString()

    @Test
    fun showsTilesThatOpenTheirScreensAndTheFreeSpace() {
        val activity = launch(MainActivity::class.java)
        val browse = tiles(activity.findViewById(R.id.homeGridView))
        val convert = tiles(activity.findViewById(R.id.homeGridViewConverter))
        assertEquals(listOf("Documents", "Downloads", "Bluetooth", "Recent"), browse.map(::label))
        assertEquals(listOf("Word to PDF", "Merge PDFs", "PDF to image", "Image to PDF", "PDF to text", "Text to PDF"),
            convert.map(::label))

        browse[0].performClick()
        val open = nextStarted(activity)!!
        assertEquals(VerDocumentosDiretorioActivity::class.java.name, open.component!!.className)
        // The Documents tile opens the folder browser on the public Documents folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath,
            open.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO))
        convert[1].performClick()
        assertEquals(MergePdfActivity::class.java.name, nextStarted(activity)!!.component!!.className)

        // AppTestBase's data partition: 1000 blocks of 4096 bytes, 250 free.
        assertEquals("Free space: 1.02 MB of 4.10 MB", activity.findViewById<TextView>(R.id.detail).text.toString())
        // 250 × 4096 = 1,024,000 bytes is the 1.02 MB above and 4,096,000 bytes is the 4.10 MB, so
        // a megabyte here is 1,000,000 bytes; the bar's 75 is the used share, 750 of 1000 blocks.
        assertEquals(75, activity.findViewById<ProgressBar>(R.id.progressBar1).progress)
    }

    @Test
    fun menuOpensPrivacyPolicy() {
        val main = launch(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.privacy_policy)
        val policy = launch(PrivacyPolicyActivity::class.java, nextStarted(main)!!)
        // The policy text is the first child of a scroll view, which is the content view's first
        // child.
        val scroll = policy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(policy.getString(R.string.privacy_policy_text), (scroll.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun deniedPermissionIsNotAskedAgainWhenThePromptCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val asked = shadowOf(main).lastRequestedPermission
        assertNotNull(asked)
        // Answering denied with the screen's own request code stands in for the system prompt
        // closing.
        main.onRequestPermissionsResult(main.permissionRequestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        controller.pause().resume()
        // assertSame shows that no new request replaced the last one across pause and resume.
        assertSame(asked, shadowOf(main).lastRequestedPermission)
    }
}
