/*
 * Tests MyDocumentsActivity under Robolectric: its tab titles, how the library tab gathers and
 * orders PDFs, how a recycled list row reacts to a tap, and what the generate-PDF and change-home
 * menu items start or store. Each test launches a fresh activity with launch and reads the
 * activity it starts with nextStarted. The library test writes its files before launching, so the
 * first listing can already see them.
 */
package telsator.com.br.pdf

import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import telsator.com.br.pdf.adapter.FragmentItemAdapter

class MyDocumentsActivityTest : AppTestBase() {
    @Test
    fun libraryTabListsPdfsUnderStorageNewestFirstThenByName() {
        val docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        // The times are in seconds, and setLastModified takes milliseconds, hence the factor of
        // 1000. The "../Download" entry lies outside Documents, so the library has to cover more
        // than that one folder. Expected order: n (3000), then b and z, which tie at 2000 and so
        // sort by name, then d (1500), then a (1000).
        mapOf("a.pdf" to 1000L, "z.pdf" to 2000L, "sub/b.pdf" to 2000L, "sub/deep/n.pdf" to 3000L, "../Download/d.pdf" to 1500L).forEach { (name, time) ->
            makePdf(File(docs, name), name).setLastModified(time * 1000)
        }
        // This file is not a PDF and must not show up in the list.
        File(docs, "notes.txt").writeText("not a pdf")

        val activity = launch(MyDocumentsActivity::class.java)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Library", "Recent", "Documents", "Downloads"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        // FragmentPagerAdapter tags each page fragment with "android:switcher:", the pager's view
        // id and the position, so position 0 here is the Library tab.
        val library = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.container}:0")!!
        val list = library.requireView().findViewById<RecyclerView>(R.id.rvItens)
        fun names() = (list.adapter as FragmentItemAdapter).itens.map { it.name }
        val expected = listOf("n.pdf", "b.pdf", "z.pdf", "d.pdf", "a.pdf")
        // The list may fill in later. Anything waitFor throws is caught, so the result is decided
        // by the assertEquals below, which reports the actual names.
        runCatching { waitFor { names() == expected } }
        assertEquals(expected, names())
    }

    @Test
    fun rowRecycledFromAPdfToAFolderOpensNothing() {
        val activity = launch(MyDocumentsActivity::class.java)
        val pdf = makePdf(File(Environment.getExternalStorageDirectory(), "a.pdf"), "a")
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        // One adapter holds a PDF and its parent folder. Both are bound in turn to one holder, the
        // way RecyclerView reuses a row.
        val adapter = FragmentItemAdapter(arrayListOf(pdf, pdf.parentFile!!), activity, list)
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, 0)
        holder.imageView.performClick()
        assertEquals(ViewPdfActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        // The holder that was bound to the PDF is now bound to the folder. The tap must start
        // nothing, so no click behaviour from the PDF binding may survive the rebind.
        adapter.onBindViewHolder(holder, 1)
        holder.imageView.performClick()
        assertNull(nextStarted(activity))
    }

    @Test
    fun generatePdfMenuOffersConversions() {
        val activity = launch(MyDocumentsActivity::class.java)
        shadowOf(activity).clickMenuItem(R.id.generate_pdf)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks the first entry of the conversion choices, which must open the image converter in
        // its default mode.
        dialog.listView.performItemClick(null, 0, 0)
        val started = nextStarted(activity)!!
        assertEquals(ConvertImageToPdfActivity::class.java.name, started.component!!.className)
        assertEquals(ConvertImageToPdfActivity.MODE_DEFAULT, started.getStringExtra(ConvertImageToPdfActivity.MODE))
    }

    @Test
    fun changeHomeStoresMainActivity() {
        val activity = launch(MyDocumentsActivity::class.java)
        shadowOf(activity).clickMenuItem(R.id.change_home)
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        // The choice is stored under HOME_ACTIVITY, the same key SplashActivityTest sets to choose
        // where launch goes.
        assertEquals(MainActivity::class.java.name, PDFApplication.instance.preferences.getString("HOME_ACTIVITY", null))
        assertTrue(activity.isFinishing)
    }
}
