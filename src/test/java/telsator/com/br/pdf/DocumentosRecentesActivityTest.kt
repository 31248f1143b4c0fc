/*
 * Checks the recent-files screen against the viewer's history: each PDF opened in ViewPdfActivity
 * must appear, newest first, and with no history the empty message shows.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import telsator.com.br.pdf.adapter.ItemAdapter

class DocumentosRecentesActivityTest : AppTestBase() {
    @Test
    fun pdfsOpenedInViewerAreListedNewestFirst() {
        val dir = File(Environment.getExternalStorageDirectory(), "Download")
        val opened = mutableListOf<File>()
        for (name in listOf("one.pdf", "two.pdf")) {
            val pdf = makePdf(File(dir, name), name)
            launch(ViewPdfActivity::class.java, Intent().putExtra(ViewPdfActivity.ARG_PATH, pdf.path))
            // Inserting at the front mirrors the expected newest-first order.
            opened.add(0, pdf)
            val recent = launch(DocumentosRecentesActivity::class.java)
            val list = recent.findViewById<RecyclerView>(R.id.recyclerView)
            // The list fills asynchronously, so the test waits until the adapter's items equal the
            // expected files.
            waitFor { (list.adapter as ItemAdapter).itens == opened }
        }
    }

    @Test
    fun noRecentFilesShowsTheEmptyMessage() {
        val recent = launch(DocumentosRecentesActivity::class.java)
        waitFor { recent.findViewById<View>(R.id.empty_message).visibility == View.VISIBLE }
    }
}
