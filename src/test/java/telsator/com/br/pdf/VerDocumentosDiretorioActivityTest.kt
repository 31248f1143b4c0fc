/*
 * Tests VerDocumentosDiretorioActivity, aliased Ver, as a file browser and picker under external
 * storage. The dir helper builds a "browse" tree in which names ending in "/" become folders and
 * every other name becomes a file whose content is its own name. Later checks rely on that content
 * after renames, zips and shares. Rows are reached through holder, which finds the laid-out view
 * holder by the row's position in ItemAdapter's list. Dialogs are reached either through their
 * DialogFragment or through ShadowDialog's latest dialog.
 */
package telsator.com.br.pdf

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import telsator.com.br.pdf.VerDocumentosDiretorioActivity as Ver
import telsator.com.br.pdf.adapter.ItemAdapter
import telsator.com.br.pdf.holder.ItemViewHolder

class VerDocumentosDiretorioActivityTest : AppTestBase() {
    private val ext get() = Environment.getExternalStorageDirectory()

    private fun dir(vararg files: String) = File(ext, "browse").apply {
        files.forEach { File(this, it).apply { parentFile!!.mkdirs(); if (it.endsWith("/")) mkdir() else writeText(it) } }
    }

    /**
     * Launches Ver on root's path, adding each extra pair to the intent.
     */
    private fun open(root: File, vararg extras: Pair<String, java.io.Serializable>): Ver {
        val intent = Intent().putExtra(Ver.ARG_DIRETORIO, root.path)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return launch(Ver::class.java, intent)
    }

    private val Ver.rv get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val Ver.names get() = (rv.adapter as ItemAdapter).itens.map { it.name }

    /**
     * Waits until the list holds exactly these names, in this order.
     */
    private fun Ver.awaitNames(vararg names: String) = waitFor { this.names == names.toList() }

    @Test
    fun browseListsFoldersFirstFiltersAndSearches() {
        // With ".txt" as the only extension, b.TXT still shows, so the match ignores case, while
        // c.pdf and the dot-named .h.txt do not. Folders come first, and Zeta sorts before docs,
        // so capitals sort before lower case.
        val root = dir("docs/", "Zeta/", "b.TXT", "A.txt", "c.pdf", ".h.txt")
        val activity = open(root, Ver.ARG_EXTENSIONS to arrayListOf(".txt"))
        activity.awaitNames("Zeta", "docs", "A.txt", "b.TXT")
        // Below storage, the title begins with ".." followed by the storage root's parent name,
        // the root name and the subfolder.
        assertEquals("../${ext.parentFile!!.name}/${ext.name}/browse/", activity.title)
        val toolbar = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val search = toolbar.menu.findItem(R.id.search).actionView as SearchView
        search.setQuery("a", true)
        // Searching for "a" keeps Zeta and A.txt and drops docs and b.TXT, so the search matches
        // inside the name and ignores case.
        activity.awaitNames("Zeta", "A.txt")
        val empty = activity.findViewById<View>(R.id.empty_message)
        search.setQuery("nothing", true)
        waitFor { activity.names.isEmpty() && empty.visibility == View.VISIBLE }
        search.setQuery("", true)
        activity.awaitNames("Zeta", "docs", "A.txt", "b.TXT")
        // The empty message goes back to INVISIBLE once rows exist again.
        assertEquals(View.INVISIBLE, empty.visibility)
    }

    @Test
    fun aFolderThatCannotBeListedShowsAsEmpty() {
        val activity = open(File(ext, "missing"))
        waitFor { activity.findViewById<View>(R.id.empty_message).visibility == View.VISIBLE }
    }

    @Test
    fun windowTitleShowsTheStorageRootAndTheFilesystemRoot() {
        val storage = open(ext)
        waitFor { storage.title == "/${ext.parentFile!!.name}/${ext.name}/" }
        val top = open(File("/"))
        waitFor { top.title == "/" }
    }

    /**
     * Works only for rows that are laid out, since findViewHolderForAdapterPosition returns null
     * for the others.
     */
    private fun Ver.holder(name: String) = rv.findViewHolderForAdapterPosition(names.indexOf(name)) as ItemViewHolder

    /**
     * Takes the most recently added DialogFragment, after waiting for one to exist.
     */
    private fun Ver.dialog(): AlertDialog {
        waitFor { supportFragmentManager.fragments.any { it is DialogFragment } }
        return (supportFragmentManager.fragments.last { it is DialogFragment } as DialogFragment).dialog as AlertDialog
    }

    /**
     * Returns whether OK is enabled for the typed name, which shows whether the dialog accepts it.
     */
    private fun AlertDialog.type(text: String): Boolean {
        findViewById<EditText>(R.id.newFileName)!!.setText(text)
        return getButton(AlertDialog.BUTTON_POSITIVE).isEnabled
    }

    private fun Ver.menuItem(name: String, title: String) {
        holder(name).viewContextMenuButton.performClick()
        val list = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView
        // Picks the context-menu entry whose text equals title; first throws if there is no such
        // entry.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it).toString() == title }, 0)
    }

    @Test
    fun createRenameAndDeleteChangeDiskAndList() {
        val root = dir("docs/in/x.pdf", "a.txt")
        val activity = open(root)
        activity.awaitNames("docs", "a.txt")
        activity.findViewById<View>(R.id.createFolder).performClick()
        val create = activity.dialog()
        // A name already in the folder and a blank name are both refused, and a single space
        // counts as blank.
        assertFalse(create.type("docs"))
        assertFalse(create.type(" "))
        assertTrue(create.type("new"))
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.awaitNames("docs", "new", "a.txt")
        assertTrue(File(root, "new").isDirectory)

        activity.menuItem("a.txt", "Rename")
        val rename = activity.dialog()
        assertFalse(rename.type("docs"))
        assertFalse(rename.type(""))
        assertTrue(rename.type("b.txt"))
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.awaitNames("docs", "new", "b.txt")
        // The content "a.txt" shows the original file was moved, not a new one created.
        assertEquals("a.txt", File(root, "b.txt").readText())

        activity.menuItem("b.txt", "Delete")
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((activity.rv.adapter as ItemAdapter).getSelectedItems().isEmpty())

        activity.menuItem("docs", "Delete")
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        val message = confirm.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message is the plural delete prompt formatted with a count of 1.
        assertEquals(activity.getString(R.string.do_you_really_want_delete_files, 1), message)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.awaitNames("new", "b.txt")
        // Deleting docs removes it along with the docs/in/x.pdf inside it.
        assertFalse(File(root, "docs").exists())
    }

    @Suppress("UNCHECKED_CAST")
    private fun Ver.picked() = shadowOf(this).resultIntent.getSerializableExtra(Ver.FILES) as ArrayList<File>

    /**
     * Tapping sub opens a child Ver for a result on that folder. Sending back a result with file
     * stands in for a pick made there.
     */
    private fun Ver.pickInSub(file: File) {
        holder("sub").imageView.performClick()
        val child = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(file.parent, child.getStringExtra(Ver.ARG_DIRETORIO))
        shadowOf(this).receiveResult(child, Activity.RESULT_OK, Intent().putExtra(Ver.FILES, arrayListOf(file)))
    }

    @Test
    fun multipleSelectionReturnsFilesPickedHereAndInSubfolders() {
        val root = dir("sub/c.txt", "a.txt", "b.txt")
        val c = File(root, "sub/c.txt")
        val first = open(root, Ver.ARG_MODE to Ver.MODE_SELECTION_MULTIPLE)
        first.awaitNames("sub", "a.txt", "b.txt")
        // With nothing picked here, a pick returned from sub finishes this activity at once with
        // just that file.
        first.pickInSub(c)
        assertTrue(first.isFinishing)
        assertEquals(listOf(c), first.picked())

        val second = open(root, Ver.ARG_MODE to Ver.MODE_SELECTION_MULTIPLE)
        second.awaitNames("sub", "a.txt", "b.txt")
        second.holder("a.txt").imageView.performClick()
        second.holder("b.txt").imageView.performClick()
        second.pickInSub(c)
        assertFalse(second.isFinishing)
        second.findViewById<View>(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
        // Picks from the subfolder come first, followed by this folder's picks in the order they
        // were tapped.
        assertEquals(listOf(c, File(root, "a.txt"), File(root, "b.txt")), second.picked())
    }

    private fun Ver.touch(name: String, hold: Long) {
        val v = holder(name).itemView
        touchAt(v.left + v.width / 2f, v.top + v.height / 2f, hold)
    }

    /**
     * Presses at x, y for hold ms of looper time, then releases and runs another second so any
     * delayed callbacks fire.
     */
    private fun Ver.touchAt(x: Float, y: Float, hold: Long) {
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    @Test
    fun zipOfTwoSelectedFilesHoldsBoth() {
        val root = dir("a.txt", "b.txt", "c.txt")
        val activity = open(root)
        activity.awaitNames("a.txt", "b.txt", "c.txt")
        // A 1000 ms hold is a long press that starts selection. While selecting, a 10 ms tap adds
        // c.txt.
        activity.touch("a.txt", 1000)
        activity.touch("c.txt", 10)
        assertTrue(activity.actionMode!!.menu.performIdentifierAction(R.id.zip, 0))
        val zip = activity.dialog()
        zip.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The archive appears as files.zip beside its sources and holds only the two selected
        // files.
        activity.awaitNames("a.txt", "b.txt", "c.txt", "files.zip")
        ZipFile(File(root, "files.zip")).use { z ->
            assertEquals(setOf("a.txt", "c.txt"), z.entries().toList().map { it.name }.toSet())
            assertEquals("c.txt", z.getInputStream(z.getEntry("c.txt")).reader().readText())
        }
    }

    @Test
    fun longPressOnAnEmptyAreaStartsNoSelection() {
        val activity = open(dir("a.txt"))
        activity.awaitNames("a.txt")
        val v = activity.holder("a.txt").itemView
        // The press lands half a row width past the row's right edge, where there is no row, so no
        // action mode may start.
        activity.touchAt(v.right + v.width / 2f, v.top + v.height / 2f, 1000)
        assertNull(activity.actionMode)
    }

    @Test
    fun tappingAZipHandsItToAnotherApp() {
        val root = dir("files.zip")
        val activity = open(root)
        activity.awaitNames("files.zip")
        activity.holder("files.zip").imageView.performClick()
        val view = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/zip", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The data address must be readable, and it yields "files.zip", the content dir wrote.
        assertEquals("files.zip", activity.contentResolver.openInputStream(view.data!!)!!.reader().use { it.readText() })
    }
}
