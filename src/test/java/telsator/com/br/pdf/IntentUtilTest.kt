package telsator.com.br.pdf

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import telsator.com.br.pdf.util.IntentUtil

class IntentUtilTest : AppTestBase() {
    /** A sender that names its file as it likes: content://names.host/<path>?name=<display name>. */
    class NamingProvider : ContentProvider() {
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.getQueryParameter("name"))) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun displayNameThatEscapesTheFolderIsRefused() {
        Robolectric.setupContentProvider(NamingProvider::class.java, "names.host")
        val ext = Environment.getExternalStorageDirectory()
        val source = makePdf(File(app.cacheDir, "s.pdf"), "s")
        val sibling = File(ext, app.packageName + "2").apply { mkdirs() }
        for (name in listOf("../x.pdf", "../${sibling.name}/x.pdf")) {
            val uri = Uri.parse("content://names.host${source.path}").buildUpon().appendQueryParameter("name", name).build()
            assertNull(IntentUtil.readFileFromGmailOpenWithIntent(app, Intent(Intent.ACTION_VIEW, uri)))
        }
        assertEquals(listOf(app.packageName, sibling.name).sorted(), ext.list()!!.sorted())
        assertEquals(0, sibling.list()!!.size)
    }
}
