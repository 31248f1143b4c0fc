/*
 * Shows the contents of one directory, named by the ARG_DIRETORIO extra, as a two-column grid with
 * folders first and then files, filtered by a search query and an optional list of extensions. It
 * lets the user share, print, rename, zip or delete entries. Listing goes through loadFiles and
 * doLoadFiles, which build a new ItemAdapter on the UI thread; the bulk actions read the selected
 * positions back from that adapter. When browsing, a long press opens an action mode in which
 * single taps toggle items, and closing that mode clears the adapter's selections. In either
 * picker mode, set by ARG_MODE, a Done button instead returns the chosen files under FILES,
 * together with any files received through onActivityResult.
 */
package telsator.com.br.pdf

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window

import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest

import java.io.File
import java.util.Collections
import java.util.Comparator

import telsator.com.br.pdf.adapter.ItemAdapter
import telsator.com.br.pdf.dialog.CreateDirectoryDialog
import telsator.com.br.pdf.dialog.RenameFileDialog
import telsator.com.br.pdf.dialog.ZipFilesDialog
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.isPdf
import telsator.com.br.pdf.listener.ActionListener

import kotlinx.android.synthetic.main.activity_ver_documentos_diretorio.*

open class VerDocumentosDiretorioActivity : BaseActivity(),
    RecyclerView.OnItemTouchListener,
    View.OnClickListener, ActionMode.Callback {

    // Set when the action mode starts and cleared in onDestroyActionMode; actionModeActive and the
    // tap handling use it to decide whether a tap toggles a selection.
    var actionMode: ActionMode? = null

    // Created in onCreate only when browsing, at the same point this activity is registered as
    // item touch listener, so onInterceptTouchEvent never runs before it is initialized.
    lateinit var gestureDetector: GestureDetectorCompat

    // Intent and result keys: ARG_DIRETORIO carries the directory path, ARG_MODE one of the two
    // selection modes, and ARG_EXTENSIONS a serializable list of name suffixes. FILES carries the
    // ArrayList<File> that finishAndSetResultFiles returns and that onActivityResult reads back
    // for REQUEST_CODE_SELECTION.
    companion object {
        val ARG_DIRETORIO = "DIRETORIO"
        val ARG_MODE = "ARG_MODE"
        val MODE_SELECTION_MULTIPLE = "MODE_SELECTION_MULTIPLE"
        val MODE_SELECTION_SINGLE = "MODE_SELECTION_SINGLE"
        val ARG_EXTENSIONS = "ARG_EXTENSIONS"
        val FILES = "FILES"
        val REQUEST_CODE_SELECTION = 1
    }

    // Set to the public Documents directory in onCreate, then replaced by doLoadFiles with the
    // ARG_DIRETORIO path before any listing.
    private lateinit var rootDirectory: File

    // While false, doLoadFiles skips every entry whose isHidden is true.
    private var showHiddenFiles: Boolean = false

    // Puts directories before files, then orders by case-sensitive name. Boolean ordering puts
    // false before true, so for a directory lhs and a file rhs, false.compareTo(true) gives -1 and
    // the directory comes first; two files "b.pdf" and "a.pdf" fall through to name order and give
    // a positive result.
    private val fileComparator = Comparator<File> { lhs, rhs ->
        val compareDirectory = rhs.isDirectory.compareTo(lhs.isDirectory)
        if (compareDirectory != 0) return@Comparator compareDirectory
        return@Comparator lhs.name.compareTo(rhs.name)
    }

    // Current search text; the empty default matches every name, because contains("") is true.
    private var query: String = ""

    /*
     * Context menu
     * ************************************************************************/
    private val contextMenuListener = object : ActionListener<View> {
        override fun handle(view: View) {
            openContextMenu(view)
        }
    }

    // Builds the long-press menu for the item whose position is stored as text in the recycler
    // view's tag; a missing tag throws. The three removal steps are independent, and removing an
    // id that is already gone does nothing, so the conditions can overlap.
    private val onCreateContextMenuListener =
        View.OnCreateContextMenuListener { contextMenu, view, contextMenuInfo ->

            menuInflater.inflate(R.menu.context_menu_file, contextMenu)

            val tag = recyclerView.tag ?: throw NullPointerException()
            val position = tag.toString().toInt()
            val file = (recyclerView.adapter as ItemAdapter).itens[position]

            if (file.isDirectory) {
                contextMenu.removeItem(R.id.share)
                contextMenu.removeItem(R.id.print)
            }

            // In the picker modes every entry that shares, changes or deletes a file is hidden.
            if (modeSelection()) {
                contextMenu.removeItem(R.id.share)
                contextMenu.removeItem(R.id.delete)
                contextMenu.removeItem(R.id.print)
                contextMenu.removeItem(R.id.rename)
            }

            // Print is offered only for files that the isPdf extension accepts.
            if (file.isFile && !(file.isPdf())) {
                contextMenu.removeItem(R.id.print)
            }
        }

    // Name suffixes read from ARG_EXTENSIONS; while the list is empty, files are not filtered by
    // extension.
    private var extensions: ArrayList<String> = arrayListOf()

    // Files returned by a nested picker through onActivityResult; the result puts them ahead of
    // this grid's own selections.
    private val aditionalSelectedFiles: ArrayList<File> = arrayListOf()

    // Installs an adapter with an empty list first, so the grid has an adapter before the
    // asynchronous load replaces it. It then wires the mode-dependent controls and calls loadFiles
    // last, after extensions has been read, so the first listing is already filtered.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        setContentView(R.layout.activity_ver_documentos_diretorio)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Layout manager
        recyclerView.layoutManager = GridLayoutManager(this, 2)

        // data source and adapter
        recyclerView.adapter = ItemAdapter(
            itens = arrayListOf(),
            showContextMenu = mustShowContextMenu(),
            showCreateFolderMenu = mustShowCreateFolderButton(),
            contextMenuListener = contextMenuListener,
            recyclerView = recyclerView
        )

        recyclerView.setHasFixedSize(true)

        recyclerView.setOnCreateContextMenuListener(onCreateContextMenuListener)
        // Tap and long-press handling is registered only when browsing, so a picker never opens
        // the action bar through a gesture.
        if (!modeSelection()) {
            recyclerView.addOnItemTouchListener(this@VerDocumentosDiretorioActivity)
            gestureDetector = GestureDetectorCompat(this, gestureEventListener)
        }

        rootDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)

        if (!mustShowCreateFolderButton()) {
            createFolder.visibility = View.GONE
        } else {
            createFolder.setOnClickListener {
                CreateDirectoryDialog.newInstance().show(supportFragmentManager, "")
            }
        }

        // The cast expects the extra to be an ArrayList of strings; any other type throws here.
        if (intent.hasExtra(ARG_EXTENSIONS)) {
            extensions = intent.getSerializableExtra(ARG_EXTENSIONS) as ArrayList<String>
        }

        // Done appears in exactly the two picker modes, the same condition that modeSelection
        // tests.
        if (!mustShowDoneButton()) {
            done.visibility = View.GONE
        } else {
            done.setOnClickListener {
                finishAndSetResultFiles()
            }
        }

        if (mustShowAd()) {
            showAdBanner()
        }

        loadFiles()
    }

    private fun showAdBanner() {
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun permissions() = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    // Puts the additional files first, then this grid's selections in the order getSelectedItems
    // returns them. With nothing picked anywhere, the result is an empty list with RESULT_OK.
    private fun finishAndSetResultFiles() {
        val intent = Intent()

        val files = ArrayList<File>()
        files.addAll(aditionalSelectedFiles)
        files.addAll(selectedFiles())

        intent.putExtra(FILES, files)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun hasSelectedFiles(): Boolean {
        val list = (recyclerView.adapter as ItemAdapter).getSelectedItems()
        return !list.isEmpty()
    }

    // Maps the selected positions to files by indexing itens, so the positions must belong to the
    // adapter currently installed.
    private fun selectedFiles(): ArrayList<File> {
        val adapter = recyclerView.adapter as ItemAdapter
        val list = adapter.getSelectedItems()
        val files = arrayListOf<File>()
        for (position in list) {
            files.add(adapter.itens[position])
        }
        return files
    }

    // Open so that subclasses or tests can replace the listing; onCreate and the search listener
    // both reload through here.
    open fun loadFiles() {
        async(this) {
            doLoadFiles()
        }
    }

    // Up navigation behaves like Back and returns to the previous screen.
    override fun onNavigateUp(): Boolean {
        super.onBackPressed()
        return true
    }

    // Returns true for either selection mode; with no ARG_MODE, or with any other value, it
    // returns false.
    private fun mustShowDoneButton(): Boolean {
        if (intent.hasExtra(ARG_MODE)) {
            val mode = intent.getStringExtra(ARG_MODE)
            if (mode == MODE_SELECTION_SINGLE) {
                return true
            }
            if (mode == MODE_SELECTION_MULTIPLE) {
                return true
            }
        }

        return false
    }

    // Gives the same answer as mustShowDoneButton: getStringExtra yields null when the extra is
    // absent, and null matches neither mode.
    fun modeSelection(): Boolean {
        val mode = intent.getStringExtra(ARG_MODE)

        if (mode == MODE_SELECTION_MULTIPLE) {
            return true
        }

        if (mode == MODE_SELECTION_SINGLE) {
            return true
        }

        return false
    }

    // The negation of modeSelection: the create-folder button and menu appear only when browsing.
    @VisibleForTesting
    open fun mustShowCreateFolderButton(): Boolean {
        if (intent.hasExtra(ARG_MODE)) {
            val mode = intent.getStringExtra(ARG_MODE)
            if (mode == MODE_SELECTION_MULTIPLE) {
                return false
            }
            if (mode == MODE_SELECTION_SINGLE) {
                return false
            }
        }

        return true
    }

    // Acts on the item whose position is in the recycler view's tag. For delete it first marks
    // that position as selected, so that deleteSelectedFiles, which reads only selections, removes
    // this entry together with any already selected.
    override fun onContextItemSelected(item: MenuItem?): Boolean {
        val tag = recyclerView.tag ?: throw NullPointerException()
        val position = tag.toString().toInt()
        val adapter = recyclerView.adapter as ItemAdapter
        val file = adapter.itens[position]
        when (item!!.itemId) {
            R.id.share -> shareSingle(file)
            R.id.delete -> {
                adapter.selectedItems.put(position, true)
                deleteSelectedFiles()
            }
            R.id.rename -> {
                renameFile(file)
            }
            R.id.print -> {
                printSinglePdf(file.name, file)
            }
        }
        return super.onContextItemSelected(item)
    }

    private fun renameFile(file: File) {
        RenameFileDialog.newInstance(file).show(supportFragmentManager, "")
    }

    // Keeps the mode so that later taps and the delete confirmation can update or finish it.
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        if (mode == null) {
            return false
        }
        actionMode = mode
        mode.menuInflater.inflate(R.menu.menu_ver_documentos_selecao, menu)
        return true
    }

    // Drops the delete action when a subclass disallows deletion; returning false tells the
    // framework that nothing was updated.
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        menu?.let {
            if (!allowItemDeletion()) {
                it.removeItem(R.id.menu_delete)
            }
        }
        return false
    }

    // Runs however the action mode ends, including the actionMode.finish() calls after share and
    // delete, so selections never outlive the bar.
    override fun onDestroyActionMode(mode: ActionMode?) {
        this.actionMode = null
        (recyclerView.adapter as ItemAdapter).clearSelections()
    }

    fun actionModeActive(): Boolean {
        return actionMode != null
    }

    // Passes each touch to the gesture detector and returns false, so the recycler view still
    // scrolls and handles events normally; the listener below turns taps into onClick calls.
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    // Only grid items react, and only while the action bar is open; outside it a tap does nothing
    // here. The position comes from the view's place in the recycler view.
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        when (view.id) {
            R.id.grid_item -> {
                val position = recyclerView.getChildPosition(view)
                if (actionModeActive()) {
                    myToggleSelection(position)
                }
            }
        }
    }

    // Toggles one position and puts the new count in the action bar title; for example, selecting
    // a third item fills selected_count with "3". It needs an active action mode, and both callers
    // make sure of that.
    fun myToggleSelection(idx: Int) {
        val adapter = recyclerView.adapter as ItemAdapter
        adapter.toggleSelection(idx)
        val title = getString(R.string.selected_count, adapter.getSelectedItemCount().toString())
        actionMode!!.title = title
    }

    // Returns true for the three handled actions so the framework does not process them further.
    override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                shareSelectedFiles()
                return true
            }
            R.id.menu_delete -> {
                deleteSelectedFiles()
                return true
            }
            R.id.zip -> {
                zipSelectedFiles()
                return true
            }
        }
        return false
    }

    // Reads the directory from ARG_DIRETORIO; the extra must be present, because a null path makes
    // the File constructor throw. UI changes are posted through runOnUiThread, so this can run off
    // the main thread, as it does inside deleteFiles.
    fun doLoadFiles() {
        rootDirectory = File(intent.getStringExtra(ARG_DIRETORIO))
        runOnUiThread {
            title = getWindowTitle()
        }
        // listFiles() is null for a missing or unreadable directory, which then shows as empty.
        val list = rootDirectory.listFiles() ?: arrayOf()
        val fileList = arrayListOf<File>()
        for (file in list) {
            // An entry must pass the hidden check, then a case-insensitive match against query.
            // Directories skip the extension test; files pass it when extensions is empty, or else
            // when the name ends, ignoring case, with one of the suffixes. With query "rel" and
            // extensions [".pdf"], "Relatorio.PDF" is kept and "rel.txt" is not.
            if (file.isHidden && !showHiddenFiles) continue

            if (file.name.contains(query, true)) {
                if (file.isDirectory) {
                    fileList.add(file)
                } else {
                    if (extensions.isEmpty()) {
                        fileList.add(file)
                    } else {
                        for (extension in extensions) {
                            if (file.name.endsWith(extension, true)) {
                                fileList.add(file)
                            }
                        }
                    }
                }
            }
        }
        Collections.sort(fileList, fileComparator)
        runOnUiThread {
            if (fileList.isEmpty()) {
                empty_message.visibility = View.VISIBLE
            } else {
                empty_message.visibility = View.INVISIBLE
            }
            // Each load builds a new adapter, so selections held by the previous adapter are not
            // carried over.
            recyclerView.adapter = ItemAdapter(
                itens = fileList,
                showContextMenu = mustShowContextMenu(),
                showCreateFolderMenu = mustShowCreateFolderButton(),
                contextMenuListener = contextMenuListener,
                recyclerView = recyclerView
            )
        }
    }

    @VisibleForTesting
    open fun mustShowContextMenu(): Boolean {
        return true
    }

    @VisibleForTesting
    open fun allowItemDeletion(): Boolean {
        return true
    }

    // Builds a short title from the last segments of the path. For
    // /storage/emulated/0/Documents/Work it gives "../0/Documents/Work/", and for an external
    // storage root at /storage/emulated/0 it gives "/emulated/0/". Any exception falls back to "/"
    // plus the directory name.
    open fun getWindowTitle(): String {
        try {
            val external = Environment.getExternalStorageDirectory()
            if (rootDirectory.parentFile != null) {
                return if (rootDirectory == external) {
                    "/" + rootDirectory.parentFile.name + "/" + rootDirectory.name + "/"
                } else {
                    if (rootDirectory.parentFile.parentFile != null) {
                        "../" + rootDirectory.parentFile.parentFile.name + "/" + rootDirectory.parentFile.name + "/" + rootDirectory.name + "/"
                    } else {
                        "../" + rootDirectory.parentFile.name + "/" + rootDirectory.name + "/"
                    }
                }
            } else {
                return "/" + rootDirectory.name
            }
        } catch (e: Exception) {
            return "/" + rootDirectory.name
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ver_documentos, menu)
        // get the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setIconifiedByDefault(false)

        // Every change to the text, not just a submit, stores the query and reloads the listing.
        val textChangeListener = object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                query = newText
                loadFiles()
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // The parameter shadows the property, so the qualified this is needed to update
                // the activity's query.
                this@VerDocumentosDiretorioActivity.query = query
                loadFiles()
                return true
            }
        }

        searchView.setOnQueryTextListener(textChangeListener)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow acts as Back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Initialized while the activity is constructed, before onCreate builds the gesture detector
    // that uses it.
    private val gestureEventListener = object : GestureDetector.SimpleOnGestureListener() {
        // Turns a confirmed single tap into onClick on the grid child under it; a tap between
        // items passes null, which onClick ignores.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val view = recyclerView.findChildViewUnder(e.x, e.y)
            this@VerDocumentosDiretorioActivity.onClick(view)
            return super.onSingleTapConfirmed(e)
        }

        override fun onLongPress(e: MotionEvent?) {
            val view = recyclerView.findChildViewUnder(e!!.x, e.y)

            // A second long press while the action bar is open is ignored, and so is one that did
            // not land on a grid item. Selection changes then happen through single taps in onClick.
            if (actionMode != null || view == null) {
                return
            }

            // Start the CAB using the ActionMode.Callback defined above
            actionMode = startSupportActionMode(this@VerDocumentosDiretorioActivity)
            // The mode is started before the toggle because myToggleSelection writes the count
            // into actionMode's title, which must not be null.
            val position = recyclerView.getChildPosition(view)
            myToggleSelection(position)
            super.onLongPress(e)
        }
    }

    // Gathers the selected files and opens the zip dialog with them; the action mode stays open
    // and the selections are kept.
    private fun zipSelectedFiles() {
        async(this) {
            // create list of files
            val adapter = recyclerView.adapter as ItemAdapter
            val list = adapter.getSelectedItems()
            val files = arrayListOf<File>()
            for (position in list) {
                val file = adapter.itens[position]
                files.add(file)
            }

            runOnUiThread {
                ZipFilesDialog.newInstance(files).show(supportFragmentManager, "")
            }
        }
    }

    // Sends all selected files in one chooser, typed application/pdf whatever their names.
    // Positions at or past the list size are skipped. The action mode is finished after the
    // chooser starts, which clears the selections through onDestroyActionMode.
    private fun shareSelectedFiles() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = "application/pdf"
        val uris = ArrayList<Uri>()
        val adapter = recyclerView.adapter as ItemAdapter
        val files = adapter.getSelectedItems()
        for (position in files) {
            if (adapter.itens.size > position) {
                val file = adapter.itens[position]
                uris.add(Uri.fromFile(file))
            }
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share_file)))

        if (actionModeActive()) {
            actionMode?.finish()
        }
    }

    // Expands the selection recursively before asking, so the confirmation can give a count. The
    // count is the number of plain files found, or the number of directories when there are none:
    // one folder holding three PDFs gives 3, and one empty folder gives 1.
    private fun deleteSelectedFiles() {
        async(this) {
            // create list of files
            val adapter = recyclerView.adapter as ItemAdapter
            val list = adapter.getSelectedItems()
            val files = arrayListOf<File>()
            for (position in list) {
                val file = adapter.itens[position]
                files.add(file)
            }

            val fileList = arrayListOf<File>()
            val directoryList = arrayListOf<File>()
            for (file in files) {
                collectFiles(file, fileList, directoryList)
            }

            runOnUiThread {
                val count = if (fileList.size > 0) fileList.size else directoryList.size

                // The dialog cannot be dismissed without a choice; Yes hands the collected lists
                // to deleteFiles.
                val builder = AlertDialog.Builder(this@VerDocumentosDiretorioActivity)

                builder
                    .setCancelable(false)
                    .setTitle(getString(R.string.confirmation))
                    .setMessage(getString(R.string.do_you_really_want_delete_files, count))
                    .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                        dialog.cancel()
                        deleteFiles(fileList, directoryList)
                    }
                    .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                        dialog.cancel()
                        // A delete from the context menu selected its item outside action mode.
                        if (!actionModeActive()) adapter.clearSelections()
                    }
                    .create().show()
            }
        }
    }

    // Receives files from a nested picker. requireFinish is computed before the files are added:
    // if nothing is selected here, the activity returns at once with the received files; otherwise
    // they wait in aditionalSelectedFiles until Done. Other request codes and cancelled results
    // change nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECTION && resultCode == Activity.RESULT_OK && data != null) {
            val requireFinish = !hasSelectedFiles()

            val extras = data.getSerializableExtra(FILES)
            aditionalSelectedFiles.addAll(extras as ArrayList<File>)
            if (requireFinish) {
                finishAndSetResultFiles()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("StaticFieldLeak")
    fun deleteFiles(fileList: ArrayList<File>, directoryList: ArrayList<File>) {
        // Deletes on the AsyncTask background thread, then reloads the listing on that same thread
        // before reporting.
        object : AsyncTask<Void, Void, String>() {

            override fun doInBackground(vararg params: Void?): String {
                try {
                    var count = 0

                    // Plain files go first and then directories, deepest first, so each directory
                    // is already empty when its turn comes. Only the deletes that succeed are
                    // counted; a failed one does not stop the loop.
                    for (file in fileList) {
                        if (file.delete()) count++
                    }

                    for (file in directoryList) {
                        if (file.delete()) count++
                    }

                    // Called directly rather than through loadFiles because this code already runs
                    // in the background; the grid is updated through runOnUiThread.
                    doLoadFiles()

                    // The plural string is used for any count other than 1, including 0 when no
                    // delete succeeded. Pressing OK finishes the action mode, if one is open,
                    // which clears the selections.
                    runOnUiThread {
                        try {
                            val builder = AlertDialog.Builder(this@VerDocumentosDiretorioActivity)
                            builder
                                .setCancelable(false)
                                .setTitle(getString(R.string.info))
                                .setMessage(if (count != 1) getString(R.string.files_deleted, count) else getString(R.string.file_deleted_sucessfully))
                                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                                    dialog.cancel()
                                    actionMode?.finish()
                                }
                                .create().show()
                        } catch (e: Exception) {
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return "OK"
            }
        }.execute()
    }

    // Walks the tree depth-first and adds a directory only after all of its contents, which gives
    // the deepest-first order that deleteFiles relies on. For A holding x.pdf and a folder B with
    // y.pdf, fileList gets both PDFs and directoryList gets B and then A. A path that is neither a
    // file nor a directory adds nothing.
    fun collectFiles(file: File, fileList: ArrayList<File>, directoryList: ArrayList<File>) {
        if (file.isFile) {
            fileList.add(file)
        } else if (file.isDirectory) {
            for (f in file.listFiles() ?: arrayOf()) {
                collectFiles(f, fileList, directoryList)
            }
            directoryList.add(file)
        }
    }
}
