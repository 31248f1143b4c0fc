/*
 * Shows a PDF in a PDFView, opened either from a file path passed as the ARG_PATH extra or from
 * the intent's data URI, and keeps the reading state around it. onCreate reads the title and path
 * from the intent, registers the file with Backend, then builds and loads the PDFView
 * configurator. The load callbacks fill the bookmark drawer, hide the action bar and jump to the
 * last page Backend reports. Page changes are stored back through Backend and shown in a page
 * badge that fades out on its own. Menu actions and the two nested dialogs (document metadata and
 * go-to-page) work on a local File, which getArgumentFile copies into cacheDir when the source is
 * a content URI.
 */
package telsator.com.br.pdf

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.util.ArrayList

import telsator.com.br.pdf.backend.Backend
import telsator.com.br.pdf.backend.Consumer
import telsator.com.br.pdf.dialog.RateAppAfterReadDialog
import telsator.com.br.pdf.dto.PseudoBookmark
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.fileName
import telsator.com.br.pdf.extensions.generateIdentifier
import telsator.com.br.pdf.extensions.getRealPath
import telsator.com.br.pdf.extensions.hide
import telsator.com.br.pdf.extensions.notNull
import telsator.com.br.pdf.extensions.show
import telsator.com.br.pdf.util.FileUtils

import kotlinx.android.synthetic.main.activity_view_pdf.*

/**
 * Activity for showing the PDF files views.
 */
class ViewPdfActivity : BaseActivity() {

    // Created in onCreate and used again by onPostCreate, onConfigurationChanged and
    // onOptionsItemSelected, so it must exist before any of those run.
    private lateinit var drawerToggle: ActionBarDrawerToggle
    // Built and loaded in onCreate; it is shown only from onBackPressed, and only once isLoaded is
    // true.
    private lateinit var mInterstitialAd: InterstitialAd
    // Holds either an absolute file path or the whole intent URI string. It is set in onCreate
    // before openPdf, and it is the key used for Backend's recent-file and page records and for
    // naming the cache copy.
    var path = ""
    // Written by loadTableOfContents; each index matches a row of leftDrawer. It stays empty until
    // the outline is read, so drawer clicks before then do nothing.
    var bookmarks = emptyList<PdfDocument.Bookmark>()

    companion object {
        // The presence of this extra is the only test openFromFile makes. getConfigurator may add
        // the extra later, and from then on openFromFile() returns true for every later check.
        val ARG_PATH = "PATH"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_pdf)
        // The title is read from the intent before any PDF content is loaded, so it does not
        // depend on the document's own metadata.
        title = getPdfName()
        path = pdfPath()
        setSupportActionBar(toolbar)
        drawerToggle = ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close)
        drawerToggle.syncState()
        // The drawer starts with an empty adapter; loadTableOfContents swaps in the bookmark
        // titles once the outline has been read.
        leftDrawer.adapter = ArrayAdapter<String>(this, R.layout.drawer_list_item, ArrayList<String>())
        leftDrawer.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                drawerLayout.closeDrawers()
                // Guards against a row index with no matching bookmark, for example while
                // bookmarks is still the empty initial list.
                if (bookmarks.size > position) {
                    val bookmark = this@ViewPdfActivity.bookmarks.get(position)
                    // Pdfium reports a bookmark page as a Long, and jumpTo needs an Int; the true
                    // flag makes the jump animated.
                    pdfview.jumpTo(bookmark.pageIdx.toInt(), true)
                }
            }
        }
        // The banner loads only when mustShowAd() holds; the interstitial below is set up either
        // way.
        if (mustShowAd()) showAdBanner()
        // The file is registered as recent before loading starts, so the record is made even if
        // the PDF later fails to open.
        Backend.sharedInstance.registerRecentFile(path)
        openPdf()
    
        // The interstitial is requested at start so it may be ready by the time the user presses
        // back. Its listener only logs events, tagged with ConversionActivity's class name.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdLoaded() {
                Log.i(ConversionActivity::class.java.simpleName, "AD Loaded")
            }
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.i(ConversionActivity::class.java.simpleName, "AD Fail to Load: " + errorCode)
            }
        
            override fun onAdOpened() {
                Log.i(ConversionActivity::class.java.simpleName, "AD Opened")
            }
        
            override fun onAdLeftApplication() {
                Log.i(ConversionActivity::class.java.simpleName, "AD Left Application")
            }
        
            override fun onAdClosed() {
                Log.i(ConversionActivity::class.java.simpleName, "AD Closed")
            }
        }
    }
    
    // The preference defaults to true. (Math.random() * 5).toInt() gives 0 to 4, and only values
    // in [1, 2) give 1, so the rate dialog appears about one time in five. In that case
    // super.onBackPressed is not called and the activity stays open. Otherwise back proceeds, and
    // the interstitial is shown if it has loaded and sabado() returns false.
    override fun onBackPressed() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (preferences.getBoolean("mustShowRateDialog", true)) {
            val rateAppDialog = RateAppAfterReadDialog()
            if ((Math.random() *5).toInt() == 1) {
                rateAppDialog.show(supportFragmentManager, "")
            } else {
                super.onBackPressed()
                if(!sabado()){
                  if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.show()
                  }
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    // syncState runs again after restoration so the drawer indicator matches whether the restored
    // drawer is open.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle.onConfigurationChanged(newConfig)
    }

    private fun showAdBanner() {
        adView.loadAd(AdRequest.Builder().build())
    }

    // In file mode this returns the absolute path; otherwise it returns the full URI string, which
    // later serves as a key and not as a file system path.
    private fun pdfPath(): String {
        return if (openFromFile()) {
            File(intent.getStringExtra(ARG_PATH)!!).absolutePath
        } else {
            intent.data.toString()
        }
    }
    
    fun getPdfName(): String {
        return if (openFromFile()) {
            pdfNameFromFile()
        } else{
            pdfNameFomIntentData()
        }
    }
    
    // Both the intent data and the extension's result are asserted non-null, so a URI without a
    // resolvable name throws here.
    private fun pdfNameFomIntentData(): String {
        return intent.data!!.fileName(this)!!
    }
    
    private fun pdfNameFromFile(): String {
        return File(intent.getStringExtra(ARG_PATH)).name
    }

    private fun openFromFile(): Boolean {
        return intent.getStringExtra(ARG_PATH) != null
    }

    private fun openPdf() {
        setupConfigurator(getConfigurator())
    }

    private fun getConfigurator(): PDFView.Configurator {
        if (openFromFile()) {
            return pdfview.fromFile(File(intent.getStringExtra(ARG_PATH)))
        } else {
            val original = intent.data!!.toString().replace("content://", "")
            val file = File(original)
            if (file.exists()) {
                intent.putExtra(ARG_PATH, original)
                return pdfview.fromFile(File(intent.getStringExtra(ARG_PATH)))
            }
            return pdfview.fromUri(intent.data!!)
        }
    }

    // numberOfPages and currentPageNumber are locals captured by the listeners below. onPageChange
    // writes them and the page badge click reads them, and both read 1 until the first page
    // change. currentPageNumber is 1-based.
    private fun setupConfigurator(configurator: PDFView.Configurator) {
        var numberOfPages = 1
        var currentPageNumber = 1

        pageNumberBlock.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                PageSelectionDialog.newInstance(numberOfPages, currentPageNumber)
                    .show(supportFragmentManager, "")
            }
        })

        // load() at the end of the chain starts the work, so every listener and option must be
        // chained before it.
        configurator
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onDraw(object : OnDrawListener {
                    override fun onLayerDrawn(canvas: Canvas?, pageWidth: Float, pageHeight: Float, displayedPage: Int) {
                    }
                })
                .onLoad(object : OnLoadCompleteListener {
                    // On load the action bar is hidden, the outline is read, and the last-read
                    // page is requested; that last step is also where the spinner is swapped for
                    // pdfview.
                    override fun loadComplete(nbPages: Int) {
                        hideSystemUI()
                        loadTableOfContents()
                        gotoLastReadedPage()
                    }
                })
                .onPageChange(object : OnPageChangeListener {
                    override fun onPageChanged(page: Int, pageCount: Int) {
                        // PDFView pages are 0-based while the badge is 1-based: page 4 of 10 is
                        // stored as 4 and shown as "5/10".
                        numberOfPages = pageCount
                        currentPageNumber = page + 1
                        registerPageChange(page, pageCount)
                        pageNumber.setText("$currentPageNumber/$pageCount")
                        // While the badge is visible, a fade-out is scheduled 3000 ms later. The
                        // runnable compares against the shared currentPageNumber, so only the last
                        // change in a burst hides the badge. If page 3 is followed within 3 s by
                        // page 4, the first runnable sees 5 and not 4 and does nothing.
                        if (pageNumberBlock.visibility == View.VISIBLE) {
                            Handler().postDelayed({
                                if (currentPageNumber == page + 1) {
                                    ViewAnimator
                                        .animate(pageNumberBlock)
                                        .onStop(object : AnimationListener.Stop {
                                            override fun onStop() {
                                                pageNumberBlock.hide()
                                            }
                                        })
                                        .fadeOut()
                                        .duration(300)
                                        .start()
                                }
                            }, 3000)
                        } else {
                            // A hidden badge is first faded in over 300 ms. When that fade ends,
                            // the same delayed, page-checked fade-out is scheduled.
                            ViewAnimator
                                .animate(pageNumberBlock)
                                .onStart(object : AnimationListener.Start {
                                    override fun onStart() {
                                        pageNumberBlock.show()
                                    }
                                })
                                .fadeIn()
                                .duration(300)
                                .onStop(object : AnimationListener.Stop {
                                    override fun onStop() {
                                        Handler().postDelayed({
                                            if (currentPageNumber == page + 1) {
                                                ViewAnimator
                                                    .animate(pageNumberBlock)
                                                    .onStop(object : AnimationListener.Stop {
                                                        override fun onStop() {
                                                            pageNumberBlock.hide()
                                                        }
                                                    })
                                                    .fadeOut()
                                                    .duration(300)
                                                    .start()
                                            }
                                        }, 3000)
                                    }
                                })
                                .start()
                        }

                    }
                })
                .onPageScroll(object : OnPageScrollListener {
                    override fun onPageScrolled(page: Int, positionOffset: Float) {
                    }
                })
                .onError(object: OnErrorListener {
                    // Load and page errors are only printed; no message is shown to the user.
                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                    }
                })
                .onPageError(object: OnPageErrorListener {
                    override fun onPageError(page: Int, error: Throwable) {
                        error.printStackTrace()
                    }
                })
                .onRender(object: OnRenderListener {
                    override fun onInitiallyRendered(nbPages: Int) {
                    }
                })
                .onTap(object : OnTapListener {
                    // Each tap toggles both the action bar and the page badge, using uiIsHidden as
                    // the current state. It returns false so PDFView still handles the tap itself.
                    override fun onTap(event: MotionEvent): Boolean {
                        if (uiIsHidden) {
                            showSystemUI()
                            ViewAnimator
                                    .animate(pageNumberBlock)
                                    .onStart(object : AnimationListener.Start {
                                        override fun onStart() {
                                            pageNumberBlock.show()
                                        }
                                    })
                                    .fadeIn()
                                    .duration(300)
                                    .start()
                        } else {
                            hideSystemUI()
                            ViewAnimator
                                    .animate(pageNumberBlock)
                                    .onStop(object : AnimationListener.Stop {
                                        override fun onStop() {
                                            pageNumberBlock.hide()
                                        }
                                    })
                                    .fadeOut()
                                    .duration(300)
                                    .start()
                        }
                        return false
                    }
                })
                .enableAnnotationRendering(true)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(3)
                .linkHandler(DefaultLinkHandler(pdfview))
                .pageFitPolicy(FitPolicy.WIDTH)
                .load()
    }

    // Only the 0-based page is stored, keyed by path; pageCount is not used.
    fun registerPageChange(page: Int, pageCount: Int) {
        Backend.sharedInstance.registerPageChange(path, page)
    }

    // Backend answers through a Consumer, and the spinner stays up until it does. The consumer
    // then reveals pdfview and jumps to the page index Backend returned for path.
    fun gotoLastReadedPage() {
        Backend.sharedInstance.findLastReadedPage(this, path, object : Consumer<Int> {
            override fun consume(page: Int) {
                hide(loading_content)
                show(pdfview)
                pdfview.jumpTo(page, true)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_view_pdf, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the item first, so the home button opens or closes the drawer
        // rather than reaching the cases below.
        if (drawerToggle.onOptionsItemSelected(item)) return true
        return when(item.itemId) {
            R.id.print -> {
                printPdf()
                true
            }
            R.id.share -> {
                // Sharing needs a local file, which may first be copied from a content URI.
                // Nothing is shared when getArgumentFile returns null, and the item then falls
                // through to super rather than returning true.
                getArgumentFile().notNull { shareSingle(it) }
                super.onOptionsItemSelected(item)
            }
            R.id.documentInfo -> {
                showDocumentInfo()
                true
            }
            R.id.merge_with_another_pdf -> {
                mergePdfWithAnotherPdf()
                true
            }
            R.id.convert_to_txt -> {
                convertPdfToTxt()
                true
            }
            R.id.convert_to_img -> {
                convertPdfToImg()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    // This and the two methods below each pass the local file's absolute path to another activity,
    // and they do nothing when no local file can be produced.
    private fun convertPdfToImg() {
        getArgumentFile().notNull {
            val intent = Intent(this, ConvertPdfToImageActivity::class.java)
            intent.putExtra(ConvertPdfToImageActivity.FILE, it.absolutePath)
            startActivity(intent)
        }
    }
    
    private fun convertPdfToTxt() {
        getArgumentFile().notNull {
            val intent = Intent(this, ConvertPdfToTextActivity::class.java)
            intent.putExtra(ConvertPdfToTextActivity.FILE, it.absolutePath)
            startActivity(intent)
        }
    }
    
    private fun mergePdfWithAnotherPdf() {
        getArgumentFile().notNull {
            val intent = Intent(this, MergePdfActivity::class.java)
            intent.putExtra(MergePdfActivity.FILE, it.absolutePath)
            startActivity(intent)
        }
    }

    // The dialog receives the raw path and the current mode, and it resolves its own local file
    // from them.
    private fun showDocumentInfo() {
        DocumentInfoDialog
            .newInstance(path, openFromFile())
            .show(supportFragmentManager, "documentInfo")
    }

    // In file mode path becomes a file URI; otherwise the stored URI string is parsed back into a
    // Uri.
    private fun uriForShare(): Uri {
        return if(openFromFile()) {
            Uri.fromFile(File(path))
        } else {
            Uri.parse(path)
        }
    }


    // Resolving the file and printing run inside async. Any exception is turned into a toast
    // posted through runOnUiThread.
    private fun printPdf() {
        async(this) {
            try {
                val name = getPdfName()
                getArgumentFile().notNull { printSinglePdf(name, it) }
            } catch (ex: Exception) {
                runOnUiThread { Toast.makeText(this, getString(R.string.cold_not_print_file), Toast.LENGTH_SHORT).show() }
            }
        }
    }

    // In file mode this wraps path directly. Otherwise the copy is named path.generateIdentifier()
    // + ".pdf" in cacheDir, so the same URI reuses one copy across calls. The first call resolves
    // the URI with getRealPath and returns null if that fails; if it succeeds, it copies the
    // content there with FileUtils.savefile.
    fun getArgumentFile(): File? {
        if (openFromFile()) {
            return File(path)
        } else {
            val file = File(cacheDir, path.generateIdentifier() + ".pdf")
            if (file.exists()) return file
            val uri = Uri.parse(path)
            val realPath = uri.getRealPath(this) ?: return null
            FileUtils.savefile(Uri.parse(realPath), file)
            return file
        }
    }

    // uiIsHidden is kept in step with the action bar because onTap decides which way to toggle
    // from it alone.
    fun hideSystemUI() {
        supportActionBar!!.hide()
        uiIsHidden = true
    }

    fun showSystemUI() {
        supportActionBar!!.show()
        uiIsHidden = false
    }

    // Pdfium opens the document from the local file and reads its outline. Only top-level entries
    // reach bookmarks and the drawer, so nested children are not listed.
    private fun loadTableOfContents() {
        async(this) {
            val core = PdfiumCore(this)
            // Pdfium opens documents from a file descriptor, so a content URI is first turned into
            // a local copy by getArgumentFile(); without a copy the drawer stays empty.
            val pd = ParcelFileDescriptor.open(getArgumentFile() ?: return@async, ParcelFileDescriptor.MODE_READ_ONLY)
            try {
                val doc = core.newDocument(pd)
                bookmarks = core.getTableOfContents(doc)
                // A PDF without an outline still gets one drawer entry, pointing to the first
                // page, so the drawer is never empty once the document is read.
                if (bookmarks.isEmpty()) {
                    val bookmark = PseudoBookmark()
                    bookmark.pageIdx = 0
                    bookmark.title =  getString(R.string.first_page)
                    bookmarks = listOf(bookmark)
                }
                // The titles are collected before posting, and the adapter is replaced on the UI
                // thread with rows in the same order as bookmarks.
                val data = bookmarks.map { it.title }
                runOnUiThread(object : Runnable {
                    override fun run() {
                        leftDrawer.adapter = ArrayAdapter<String>(this@ViewPdfActivity, R.layout.drawer_list_item, data)
                    }
                })
                // The Pdfium document is closed once its outline has been read.
                core.closeDocument(doc)
            } catch (e: Exception) {
                e.printStackTrace()
                pd.close()
            }
        }
    }

    // READ_EXTERNAL_STORAGE is the only permission this activity declares.
    override fun permissions(): Array<String> {
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    // Logs every bookmark depth-first, recursing into children and lengthening sep by one dash for
    // each level.
    fun printBookmarksTree(tree: List<PdfDocument.Bookmark>, sep: String) {
        for (b: PdfDocument.Bookmark in tree) {
            Log.i("VIEW_PDF", "${b.title} - ${b.javaClass} - ${b.pageIdx}")

            if (b.hasChildren()) {
                printBookmarksTree(b.children, "$sep-")
            }
        }
    }

    // Receives path and mode through its arguments bundle, then fills its metadata fields from
    // Pdfium after the dialog is built.
    class DocumentInfoDialog : DialogFragment() {
        companion object {
            @JvmStatic
            fun newInstance(path: String, fromFile: Boolean) : DocumentInfoDialog {
                val f = DocumentInfoDialog()
                val b = Bundle()
                b.putSerializable("path", path)
                b.putBoolean("fromFile", fromFile)
                f.arguments = b
                return f
            }
        }

        /**
         * The dialog cannot be cancelled by touching outside it; the OK button has no listener, so
         * pressing it only dismisses. The metadata loading starts before the dialog is returned.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialogView = activity!!.layoutInflater.inflate(R.layout.document_info_dialog, null)
            val builder = AlertDialog.Builder(activity!!)
            builder.setView(dialogView)
            builder.setCancelable(false)
            builder.setTitle("")
            builder.setPositiveButton(getString(R.string.ok), null)
            val dialog = builder.create()
            loadPdfInfo(dialog)
            return dialog
        }

        /**
         * A null or empty metadata title falls back to the host activity's getPdfName(), which
         * assumes the host is a ViewPdfActivity. Every other null field is shown as "-".
         */
        private fun loadPdfInfo(dialogView: Dialog) {
            async(this) {
                val core = PdfiumCore(activity)
                // A content URI that could not be copied leaves the fields empty.
                val pd = ParcelFileDescriptor.open(getArgumentFile().takeIf { it.exists() } ?: return@async, ParcelFileDescriptor.MODE_READ_ONLY)
                try {
                    val doc = core.newDocument(pd)
                    val meta = core.getDocumentMeta(doc)
                    val title = if (meta.title.isNullOrEmpty()) {
                        (activity as ViewPdfActivity).getPdfName()
                    } else {
                        meta.title
                    }
                    val author = meta.author ?: "-"
                    val subject = meta.subject ?: "-"
                    val keywords = meta.keywords ?: "-"
                    val creator = meta.creator ?: "-"
                    val producer = meta.producer ?: "-"
                    val creationDate = meta.creationDate ?: "-"
                    val modificationDate = meta.modDate ?: "-"

                    // The eight values are computed first, and only the view updates are posted to
                    // the UI thread.
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            dialogView.findViewById<TextView>(R.id.titleText).text = title
                            dialogView.findViewById<TextView>(R.id.authorText).text = author
                            dialogView.findViewById<TextView>(R.id.subjectText).text = subject
                            dialogView.findViewById<TextView>(R.id.keywordsText).text = keywords
                            dialogView.findViewById<TextView>(R.id.creatorText).text = creator
                            dialogView.findViewById<TextView>(R.id.producerText).text = producer
                            dialogView.findViewById<TextView>(R.id.creationDateText).text = creationDate
                            dialogView.findViewById<TextView>(R.id.modificationDateText).text = modificationDate
                        }
                    })
                    core.closeDocument(doc)
                } catch (e: Exception) {
                    e.printStackTrace()
                    pd.close()
                }
            }
        }

        /**
         * Uses the same cache name, generateIdentifier() + ".pdf" in cacheDir, as the activity's
         * getArgumentFile, so both share one copy. Unlike the activity's version, it copies from
         * the parsed URI without getRealPath and never returns null.
         */
        fun getArgumentFile(): File {
            val path = arguments!!.getString("path")
            if (arguments!!.getBoolean("fromFile")) {
                return File(path)
            } else {
                val file = File(activity!!.cacheDir, path.generateIdentifier() + ".pdf")
                if (file.exists()) return file
                val uri = Uri.parse(path)
                saveFile(uri, file)
                return file
            }
        }

        fun saveFile(uri: Uri, targetFile: File) {
            FileUtils.savefile(uri, targetFile)
        }

    }

    // Its arguments carry the page count and the current page as a 1-based number.
    class PageSelectionDialog : DialogFragment() {

        companion object {
            @JvmStatic
            fun newInstance(numberOfPages: Int, currentPage: Int) : PageSelectionDialog {
                val f = PageSelectionDialog()
                val b = Bundle()
                b.putInt("numberOfPages", numberOfPages)
                b.putInt("currentPageNumber", currentPage)
                f.arguments = b
                return f
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialogView = activity!!.layoutInflater.inflate(R.layout.page_selection_dialog, null)
            val numberOfPages = arguments!!.getInt("numberOfPages")
            // The allowed range is shown 1-based, for example "(1 - 10)" for ten pages.
            dialogView.findViewById<TextView>(R.id.pageRange).text = "(1 - $numberOfPages)"
            val targetPageNumberEditText = dialogView.findViewById<EditText>(R.id.targetPageNumber)
            // The field is prefilled with the current page, so the onShow listener can parse it
            // without checking.
            targetPageNumberEditText.setText(arguments!!.getInt("currentPageNumber").toString(), TextView.BufferType.EDITABLE)

            // The keyboard's Done action jumps the same way the Go button does. With 10 pages, "7"
            // becomes index 6, which is below 10, so the view jumps and the dialog closes. "11"
            // becomes 10, so the dialog stays open, and text that is not a number is ignored. It
            // returns false either way.
            targetPageNumberEditText.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            val targetPage = dialogView.findViewById<EditText>(R.id.targetPageNumber).text.toString().toInt() - 1
                            if (targetPage < numberOfPages) {
                                activity!!.pdfview.jumpTo(targetPage, true)
                                dialog!!.cancel()
                            }
                        } catch (ignored: NumberFormatException) {}
                    }
                    return false
                }
            })
            val builder = AlertDialog.Builder(activity!!)
            builder.setView(dialogView)
            builder.setCancelable(false)
            builder.setTitle(getString(R.string.goto_page))
            // A null listener here is replaced in onShow; without that replacement, pressing Go
            // would always dismiss the dialog, even for an out-of-range page.
            builder.setPositiveButton(getString(R.string.go), null)
            builder.setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    di.cancel()
                }
            })
            val dialog = builder.create()
            // Go is enabled only while the text parses to a page index below numberOfPages, and
            // blank text disables it. If parsing throws, the exception is swallowed and the button
            // keeps its previous state.
            targetPageNumberEditText.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    try {
                        if (s.trim().length == 0) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false)
                            return
                        }
                        val targetPage = dialogView.findViewById<EditText>(R.id.targetPageNumber).text.toString().toInt() - 1
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(targetPage < numberOfPages)
                    } catch (ignored: Exception) {}
                }

                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            })
            // Buttons exist only once the dialog is shown, so the initial enabled state and Go's
            // click handler are set here. The cursor is moved to the end of the prefilled number
            // and the soft keyboard is requested.
            dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                override fun onShow(di: DialogInterface) {
                    targetPageNumberEditText.setSelection(targetPageNumberEditText.text.toString().length)
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(targetPageNumberEditText, InputMethodManager.SHOW_IMPLICIT)
                    val targetPage = targetPageNumberEditText.text.toString().toInt() - 1
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(targetPage < numberOfPages)
                    val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    button!!.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            // A number too long to parse leaves the dialog open, as one out of range does.
                            val targetPage = (dialogView.findViewById<EditText>(R.id.targetPageNumber).text.toString().toIntOrNull() ?: return) - 1
                            // Only an in-range index jumps and closes the dialog; any other value
                            // leaves it open for correction.
                            if (targetPage < numberOfPages) {
                                activity!!.pdfview.jumpTo(targetPage, true)
                                dialog.cancel()
                            }
                        }
                    })
                }
            })
            return dialog
        }

    }

}
