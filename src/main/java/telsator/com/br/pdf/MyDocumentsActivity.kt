/*
 * Shows the device's PDF files in a four-tab pager: the whole of external storage, recently opened
 * files, the Documents folder and the Downloads folder. The pager is built in
 * onAllPermissionsGranted, and the activity finishes in onPermissionsNotGranted. Each tab is a
 * ViewDocumentsFragment whose subclass fills the shared files list in loadFiles and then calls
 * refresh, which sorts the list newest first and rebuilds the grid adapter. Directory tabs first
 * show a cached list from Paper storage with missing files pruned, then rescan the folder tree on
 * a background thread and replace both the cache and the list. Long-pressing a file offers share
 * and print, which are handed to the hosting BaseActivity.
 */
package telsator.com.br.pdf

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import io.paperdb.Paper

import java.io.File
import java.util.Collections
import java.util.Comparator

import telsator.com.br.pdf.adapter.FragmentItemAdapter
import telsator.com.br.pdf.backend.Backend
import telsator.com.br.pdf.backend.Consumer
import telsator.com.br.pdf.dialog.ConversionDialog
import telsator.com.br.pdf.entity.RecentFile
import telsator.com.br.pdf.extensions.generateIdentifier
import telsator.com.br.pdf.extensions.hide
import telsator.com.br.pdf.extensions.isPdf
import telsator.com.br.pdf.extensions.show

import needle.Needle

class MyDocumentsActivity : BaseActivity() {

    /**
     * Null until the first onAllPermissionsGranted call, and used there as a flag so the pager is
     * set up only once.
     */
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_documents)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val fab = findViewById<FloatingActionButton>(R.id.searchFiles)
        fab.setOnClickListener {
            // Opens the directory browser rooted at the top of external storage.
            startActivity(Intent(this, VerDocumentosDiretorioActivity::class.java).putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, Environment.getExternalStorageDirectory().absolutePath))
        }

        if (mustShowAd()) {
            showAdBanner()
        }

        Backend.sharedInstance.migrateFirebase(this@MyDocumentsActivity)
    }

    override fun onAllPermissionsGranted() {
        // If the callback runs again, returning here keeps the existing adapter and its fragments
        // instead of building a second set.
        if (mSectionsPagerAdapter != null) {
            return
        }

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        val viewPager = findViewById<ViewPager>(R.id.container)
        viewPager.adapter = mSectionsPagerAdapter

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        // Together with the tab listener below, this keeps swipes and tab taps in sync in both
        // directions.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))
    }

    override fun onPermissionsNotGranted() {
        // Every tab reads external storage, so without the permission the screen closes.
        finish()
    }

    private fun showAdBanner() {
        // Load ads into Banner Ads
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_my_documents, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {

            R.id.change_home -> {
                startActivity(Intent(this@MyDocumentsActivity, MainActivity::class.java))
                // commit writes the preference synchronously, so HOME_ACTIVITY is stored before
                // this activity finishes.
                PDFApplication.instance.preferences.edit().putString("HOME_ACTIVITY", MainActivity::class.java.name).commit()
                finish()

                return true
            }
            R.id.privacy_policy -> {
                val intent = Intent(this@MyDocumentsActivity, PrivacyPolicyActivity::class.java)
                startActivity(intent)
                return true

            }
            R.id.rate -> {
                // Tries the store app's market scheme first and falls back to the web page if no
                // app can handle that URI.
                val uri = Uri.parse("market://details?id=" + packageName)
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(goToMarket)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                }

                return true
            }
            R.id.share -> {
                share()
                return true
            }

            R.id.generate_pdf -> {
                val dialog = ConversionDialog()
                dialog.show(supportFragmentManager, "")
                return true;
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun permissions(): Array<String> {
        // Only read access is requested, since the tabs list and open files but never write them.
        return arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE)

    }

    /**
     * Base fragment that lists files in a grid.
     */

    open class ViewDocumentsFragment : androidx.fragment.app.Fragment() {
        /**
         * Assigned in onCreateView; refresh and onContextItemSelected look up views through it, so
         * they assume the view has been created.
         */
        lateinit var rootView: View
        /**
         * Replaced as a whole by the subclasses rather than appended to; refresh then sorts it in
         * place.
         */
        var files: ArrayList<File> = arrayListOf()

        /**
         * Inflates the share and print menu only while the fragment is attached to an activity,
         * and otherwise adds nothing.
         */
        private val onCreateContextMenuListener = View.OnCreateContextMenuListener { menu, v, menuInfo ->
            val inflater = this@ViewDocumentsFragment.activity?.menuInflater ?: return@OnCreateContextMenuListener
            inflater.inflate(R.menu.simple_context_menu_file, menu)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View {
            rootView = inflater.inflate(R.layout.fragment_my_documents, container, false)

            val rvItens = rootView.findViewById<RecyclerView>(R.id.rvItens)
            rvItens.layoutManager = GridLayoutManager(activity, 2)
            rvItens.setOnCreateContextMenuListener(onCreateContextMenuListener)

            // The adapter starts over whatever files holds now, which is usually the empty list
            // until loadFiles finishes.
            rvItens.adapter = FragmentItemAdapter(files, activity!!, rvItens)

            rootView.findViewById<ProgressBar>(R.id.progressBar).show()

            // Subclasses start loading here; the progress bar stays visible until they hide it.
            loadFiles(rootView)

            return rootView
        }

        /**
         * Does nothing in the base class, so a plain ViewDocumentsFragment keeps an empty grid
         * with its spinner showing.
         */
        open fun loadFiles(rootView: View) {

        }

        override fun onContextItemSelected(item: MenuItem): Boolean {
            val rvItens = rootView.findViewById<RecyclerView>(R.id.rvItens)

            // The index of the pressed item is read from the RecyclerView's tag as text. With no
            // tag the method returns false and the selection goes to other handlers; text that is
            // not a number makes parseInt throw.
            val position = Integer.parseInt(rvItens.tag?.toString() ?: return false)

            val adapter: FragmentItemAdapter = rvItens.adapter as FragmentItemAdapter
            // The index refers to the adapter's own itens list, so it must match the adapter that
            // is in place at the time of the press.
            val selectedFile = adapter.itens[position]

            val baseActivity = activity as BaseActivity

            when (item.itemId) {
                 R.id.share -> baseActivity.shareSingle(selectedFile)
                R.id.print -> baseActivity.printSinglePdf(selectedFile.name, selectedFile)

            }

            // The superclass result is returned even when share or print has been handled above.
            return super.onContextItemSelected(item)


        }

        /**
         * Orders by lastModified with the newest first, and on equal times by name in ascending
         * order. For example, file1 at 200 and file2 at 100 give r = -1, so file1 comes first; two
         * files with the same time sort as "a.pdf" before "b.pdf".
         */
        private val fileComparator: Comparator<File> = Comparator { file1, file2 ->
            val r = if (file2.lastModified() < file1.lastModified()) {
                -1
            } else if (file2.lastModified() == file1.lastModified()) {
                0
            } else {
                1
            }

            if (r == 0) {
                file1.name.compareTo(file2.name)
            } else {
                r
            }
        }

        fun refresh() {
            // Any exception, such as a null activity on a detached fragment, is swallowed, and the
            // grid keeps what it showed before.
            try {
                Collections.sort(files, fileComparator)

                // When the list is empty the empty message is shown and the previous adapter is
                // left in place.
                if (this.files.isEmpty()) {
                    val emptyView = rootView.findViewById<View>(R.id.empty_message)
                    emptyView.show()

                } else {
                    val rvItens =  rootView.findViewById<RecyclerView>(R.id.rvItens)
                    // A new adapter is created on every refresh instead of notifying the old one,
                    // so it always wraps the newly sorted list.
                    rvItens.adapter = FragmentItemAdapter(this.files, activity!!, rvItens)
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Lists files recorded by the backend as recently opened, most recently accessed first.
     */
    class RecentFragment : ViewDocumentsFragment() {

        override fun loadFiles(rootView: View) {
            val progressBar = rootView.findViewById<ProgressBar>(R.id.progressBar)
            val recyclerView = rootView.findViewById<RecyclerView>(R.id.rvItens)

            recyclerView.hide()
            progressBar.show()

            val activity = activity as BaseActivity


            val backend = Backend.sharedInstance

            backend.listRecentFiles(activity, object : Consumer<List<RecentFile>> {
                override fun consume(t: List<RecentFile>) {
                    // Sorts by acessedAt in descending order, so an entry accessed at 50 comes
                    // before one accessed at 30. Equal times compare as 0.
                    Collections.sort(t, Comparator<RecentFile> { first: RecentFile, second: RecentFile ->
                        val secondAccessedAt = second.acessedAt
                        val firstAccessedAt = first.acessedAt
                        if (secondAccessedAt < firstAccessedAt) {
                            -1
                        } else if (secondAccessedAt == firstAccessedAt) {
                            0
                        } else {
                            1
                        }
                    })

                    // Entries whose path is now a directory or no longer exists are dropped, so
                    // the grid can end up shorter than t.
                    val files = ArrayList<File>(t.size)
                    for (recentFile in t) {
                        val file = File(recentFile.path)
                        if (file.isDirectory) continue

                        if (!file.exists()) {
                            continue
                        }

                        files.add(file)
                    }

                    progressBar.hide()
                    recyclerView.show()


                    // The filtered list replaces the fragment's list before refresh sorts it by
                    // modification time, which overrides the access-time order above.
                    this@RecentFragment.files = files

                    this@RecentFragment.refresh()
                }
            })


        }
    }

    /**
     * Shows every PDF under the directory passed in the PATH argument.
     */
    class DirectoryDocumentsFragment : ViewDocumentsFragment() {

        override fun loadFiles(rootView: View) {
            val progressBar = rootView.findViewById<ProgressBar>(R.id.progressBar)
            val recyclerView = rootView.findViewById<RecyclerView>(R.id.rvItens)

            recyclerView.hide()
            progressBar.show()

            doLoadFile(rootView)

        }

        private fun doLoadFile(rootView: View) {
            // All file-system and Paper work runs off the main thread; view changes are posted
            // back through onMainThread.
            Needle.onBackgroundThread().execute {

                // Requires the PATH argument set by newInstance; without it the !! throws on the
                // background thread.
                val directoryPath = arguments!!.getString(PATH)
                val directory = File(directoryPath!!)

                // The cache key is derived from the absolute path, so each directory tab has its
                // own cached list.
                val key = directory.absolutePath.generateIdentifier()

                val book = Paper.book()

                // An absent key reads as an empty list.
                val previouslyExistent = book.read<ArrayList<File>>(key, ArrayList())!!

                val filtered = ArrayList<File>()

                for (file in previouslyExistent) {
                    if (!file.exists()) continue

                    filtered.add(file)
                }

                // The pruned list is written back so that deleted files do not reappear from the
                // cache.
                book.write(key, filtered)



                files = filtered

                // The early refresh is posted only when cached files remain; with an empty cache
                // the spinner stays until the full scan ends.
                if (this@DirectoryDocumentsFragment.files.isNotEmpty()) {
                    Needle.onMainThread().execute {

                        val progressBar = rootView.findViewById<ProgressBar>(R.id.progressBar)
                        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rvItens)

                        recyclerView.show()
                        progressBar.hide()



                        this@DirectoryDocumentsFragment.refresh()
                    }
                }

                // A full recursive scan, which can take long when the root is the whole of
                // external storage.
                val scanned = loadFilesRecursively(directory)

                // The fresh scan overwrites the cache, so the next visit starts from this result.
                // It is written before it is shared, as the main thread sorts the shared list.
                book.write(key, scanned)
                files = scanned


                // The second refresh replaces the cached view with the scan result.
                Needle.onMainThread().execute {

                    val progressBar = rootView.findViewById<ProgressBar>(R.id.progressBar)
                    val recyclerView = rootView.findViewById<RecyclerView>(R.id.rvItens)


                    recyclerView.show()
                    progressBar.hide()

                    refresh()

                }
            }
        }

        /**
         * Walks the tree depth first, descending into every subdirectory and keeping only files
         * for which isPdf holds. The result comes back in listFiles order; refresh sorts it later.
         */
        fun loadFilesRecursively(root: File): ArrayList<File> {
            val result = ArrayList<File>()

            // listFiles() is null for missing or unreadable directories
            for (file in root.listFiles() ?: return result) {
                if (file.isDirectory) {
                    result.addAll(loadFilesRecursively(file))
                } else if (file.isPdf()) {
                    result.add(file)
                }
            }

            return result;
        }


        companion object {
            val PATH = "PATH"
            val TITLE = "TITLE"

            /**
             * Packs the path and title into the arguments bundle, which the fragment reads back
             * when it loads.
             */
            fun newInstance(path: String, title: String): DirectoryDocumentsFragment {
                val fragment = DirectoryDocumentsFragment()
                val args = Bundle()

                args.putString(PATH, path)
                args.putString(TITLE, title)

                fragment.arguments = args
                return fragment
            }
        }

    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the primary
     * sections of the activity.
     */
    inner class SectionsPagerAdapter
    /**
     * Constructor to use with the [FragmentManager].
     * @param fm the [FragmentManager]
     */
    (fm: FragmentManager) : FragmentPagerAdapter(fm) {

        // Position 0 is the whole of external storage, 1 is recent files, 2 is Documents and 3 is
        // Downloads. Any other position also gets Documents.
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return when (position) {
                0 -> DirectoryDocumentsFragment.newInstance(
                        Environment.getExternalStorageDirectory().absolutePath,
                        getString(R.string.library)
                )
                1 -> {
                    RecentFragment()
                }
                2 -> DirectoryDocumentsFragment.newInstance(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath,
                        getString(R.string.documentos)
                )
                3 -> DirectoryDocumentsFragment.newInstance(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath,
                        getString(R.string.downloads)
                )

                else -> DirectoryDocumentsFragment.newInstance(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath,
                        getString(R.string.documentos)
                )

            }
        }

        override fun getCount(): Int {
            // Must agree with the cases in getItem and with the tabs in the layout, because the
            // two tab listeners match them by index.
            return 4
        }
    }



    private fun share() {
        // Shares a plain-text link to the app's store page, with the app's tagline as the subject.
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.the_best_pdf_app))
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + applicationContext.packageName)
        startActivity(Intent.createChooser(sendIntent, "Share " + getString(R.string.app_name)))
    }

}
