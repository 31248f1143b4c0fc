/*
 * Feeds IntentUtil a view intent from LocalFilesProvider whose display name climbs out of the
 * target folder, and checks that it returns null and writes nothing outside that folder.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import telsator.com.br.pdf.util.IntentUtil

class IntentUtilTest : AppTestBase() {
    @Test
    fun displayNameThatEscapesTheFolderIsRefused() {
        Robolectric.setupContentProvider(LocalFilesProvider::class.java, LocalFilesProvider.AUTHORITY)
        val ext = Environment.getExternalStorageDirectory()
        val source = makePdf(File(app.cacheDir, "s.pdf"), "s")
        // The sibling's name starts with the package name, so a check on the string prefix alone
        // would accept "../<package>2/x.pdf".
        val sibling = File(ext, app.packageName + "2").apply { mkdirs() }
        for (name in listOf("../x.pdf", "../${sibling.name}/x.pdf")) {
            val uri = LocalFilesProvider.uriFor(source).buildUpon().appendQueryParameter("name", name).build()
            assertNull(IntentUtil.readFileFromGmailOpenWithIntent(app, Intent(Intent.ACTION_VIEW, uri)))
        }
        assertEquals(listOf(app.packageName, sibling.name).sorted(), ext.list()!!.sorted())
        assertEquals(0, sibling.list()!!.size)
    }
}
