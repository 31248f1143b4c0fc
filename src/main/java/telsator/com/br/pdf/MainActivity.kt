/*
 * Builds the home screen: a grid of folder tiles, a grid of conversion tiles, a storage usage
 * card, ads and an options menu. onCreate fills both grids through the two inner adapters, and
 * each tile runs the click listener stored in its HomeItemBlock or ConversionItemBlock. onResume
 * rebuilds the interstitial ad in intertitialAd, which four of the conversion tiles show before
 * opening their screen. Two conversion tiles instead launch another installed package or its store
 * page. The storage card is filled only in the all-permissions hook, not in onCreate.
 */
package telsator.com.br.pdf

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import telsator.com.br.pdf.backend.Backend
import telsator.com.br.pdf.dto.ConversionItemBlock
import telsator.com.br.pdf.dto.HomeItemBlock

/**
 * Holds one piece of mutable state, intertitialAd, which is written by onResume and by the ad's
 * own failure callback and read by the conversion tile listeners.
 */
class MainActivity : BaseActivity() {

    /**
     * setContentView must run first, because the toolbar lookup, both grid setups and the banner
     * all find their views in R.layout.activity_main.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setupItensNavegar()
        setupItensConverter()

        // When mustShowAd() is false, the AdView in the layout is still found by nothing and
        // receives no request.
        if (mustShowAd()) {
            showAdBanner()
        }

        // Migrate Firebase data
        Backend.sharedInstance.migrateFirebase(this)
    }

    /**
     * Runs on every return to the foreground, so coming back from a conversion screen replaces the
     * previous interstitial, along with any listener a tile had put on it, with a freshly
     * requested one.
     */
    override fun onResume() {
        super.onResume()
        setupIntertitial()
    }

    /**
     * First assigned in onResume, which runs before any tile can be tapped. Reading it earlier
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var intertitialAd: InterstitialAd

    private fun setupIntertitial() {
        //  Create the interstitial.
        intertitialAd = InterstitialAd(this)
        // The unit id is set on every new instance, even when the early return below skips
        // loading.
        intertitialAd.adUnitId = "YOUR_AD_UNIT_ID"

        // Without a request the instance never reports isLoaded, so each conversion tile listener
        // takes its else branch and opens its screen directly.
        if (!mustShowAd()) return

        val adRequest = AdRequest.Builder()
            .addTestDevice("YOUR_TEST_DEVICE_ID")
            .build()

        intertitialAd.loadAd(adRequest)

        //  Create ad listener
        intertitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.i(ConversionActivity::class.java.simpleName, "AD Loaded")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.i(ConversionActivity::class.java.simpleName, "AD Fail to Load: $errorCode")
                // Each failure builds a new InterstitialAd and requests again. Retries continue as
                // long as loads keep failing.
                setupIntertitial()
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

    /**
     * Loads a banner into R.id.adView with a plain request and no test device. It is called only
     * from onCreate, and only when mustShowAd() allows it.
     */
    private fun showAdBanner() {
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    /**
     * Each folder tile starts VerDocumentosDiretorioActivity with ARG_DIRETORIO set to an absolute
     * path under shared external storage. The recent tile is the exception: it opens
     * DocumentosRecentesActivity with no extra.
     */
    private fun setupItensNavegar() {
        val gridView = findViewById<GridView>(R.id.homeGridView)
        val array = ArrayList<HomeItemBlock>()

        array.add(
            HomeItemBlock.builder()
                .withTitle(getString(R.string.documentos))
                .withDrawable(R.drawable.ic_insert_drive_file_grey_24dp)
                .withOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        startActivity(
                            Intent(
                                this@MainActivity,
                                VerDocumentosDiretorioActivity::class.java
                            ).putExtra(
                                VerDocumentosDiretorioActivity.ARG_DIRETORIO,
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath
                            )
                        )
                    }
                })
                .build()
        )

        array.add(
            HomeItemBlock.builder()
                .withTitle(getString(R.string.downloads))
                .withDrawable(R.drawable.ic_cloud_download_grey_24dp)
                .withOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        startActivity(
                            Intent(
                                this@MainActivity,
                                VerDocumentosDiretorioActivity::class.java
                            ).putExtra(
                                VerDocumentosDiretorioActivity.ARG_DIRETORIO,
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
                            )
                        )
                    }
                })
                .build()
        )

        array.add(
            HomeItemBlock.builder()
                .withTitle(getString(R.string.bluetooth))
                .withDrawable(R.drawable.ic_bluetooth_grey_24dp)
                .withOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // getExternalStoragePublicDirectory appends the given type to the external
                        // storage root. So the string "bluetooth" yields a folder of that name at
                        // the top level, just like the standard Documents and Downloads constants.
                        startActivity(
                            Intent(
                                this@MainActivity,
                                VerDocumentosDiretorioActivity::class.java
                            ).putExtra(
                                VerDocumentosDiretorioActivity.ARG_DIRETORIO,
                                Environment.getExternalStoragePublicDirectory("bluetooth").absolutePath
                            )
                        )
                    }
                })
                .build()
        )

        array.add(
            HomeItemBlock.builder().withTitle(getString(R.string.recent))
                .withDrawable(R.drawable.ic_history_grey_24dp)
                .withOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        startActivity(
                            Intent(
                                this@MainActivity,
                                DocumentosRecentesActivity::class.java
                            )
                        )
                    }
                }).build()
        )

        // The grid shows tiles in insertion order: documents, downloads, bluetooth, recent.
        val adapter = HomeItemAdapter(this, array)
        gridView.adapter = adapter
    }

    private fun setupItensConverter() {
        val gridView = findViewById<GridView>(R.id.homeGridViewConverter)
        val array = ArrayList<ConversionItemBlock>()

        // This tile does not open a screen in this app. It launches another package if installed,
        // or else sends the user to its store listing.
        val convImgToPdf = ConversionItemBlock(
            getString(R.string.imageToPdf),
            R.drawable.ic_jpg,
            R.drawable.ic_pdf,
            R.drawable.ic_arrow_forward_grey_24dp,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val manager = packageManager
                    //Check if app installed
                    if (isPackageInstalled("com.pequi.apps.image2pdfconverter", manager)) {
                        // finish() closes this activity after handing off, so pressing back in the
                        // other app does not return to this home screen.
                        startActivity(manager.getLaunchIntentForPackage("com.pequi.apps.image2pdfconverter"))
                        finish()
                    } else {
                        // The market: scheme needs an installed store app. If no activity resolves
                        // it, startActivity throws ActivityNotFoundException and the same listing
                        // opens as an https link instead.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + "com.pequi.apps.image2pdfconverter")
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.pequi.apps.image2pdfconverter")
                                )
                            )
                        }

                    }
                }
            })

        val convPdfToTxt = ConversionItemBlock(
            getString(R.string.convert_pdf_to_text),
            R.drawable.ic_pdf,
            R.drawable.ic_txt,
            R.drawable.ic_arrow_forward_grey_24dp,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The ad is shown only if it finished loading. The screen then opens from
                    // onAdClosed rather than right away, and the empty overrides replace the
                    // logging and retry listener from setupIntertitial for this instance.
                    if (intertitialAd.isLoaded) {
                        intertitialAd.adListener = object : AdListener() {
                            override fun onAdClosed() {
                                startActivity(
                                    Intent(
                                        this@MainActivity,
                                        ConvertPdfToTextActivity::class.java
                                    )
                                )
                            }

                            override fun onAdFailedToLoad(s: Int) {

                            }

                            override fun onAdLeftApplication() {

                            }

                            override fun onAdLoaded() {

                            }

                            override fun onAdOpened() {

                            }
                        }

                        intertitialAd.show()
                    } else {
                        startActivity(Intent(this@MainActivity, ConvertPdfToTextActivity::class.java))
                    }
                }
            })

        val convTxtToPdf = ConversionItemBlock(
            getString(R.string.convert_text_to_pdf),
            R.drawable.ic_txt,
            R.drawable.ic_pdf,
            R.drawable.ic_arrow_forward_grey_24dp,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Same show-then-open flow as the PDF-to-text tile, but it targets
                    // ConvertTextToPdfActivity.
                    if (intertitialAd.isLoaded) {
                        intertitialAd.adListener = object : AdListener() {
                            override fun onAdClosed() {
                                startActivity(
                                    Intent(this@MainActivity, ConvertTextToPdfActivity::class.java)
                                )
                            }

                            override fun onAdFailedToLoad(s: Int) {

                            }

                            override fun onAdLeftApplication() {

                            }

                            override fun onAdLoaded() {

                            }

                            override fun onAdOpened() {

                            }
                        }

                        intertitialAd.show()
                    } else {
                        startActivity(Intent(this@MainActivity, ConvertTextToPdfActivity::class.java))
                    }
                }
            })

        val convPdfToImg = ConversionItemBlock(
            getString(R.string.convert_pdf_to_image),
            R.drawable.ic_pdf,
            R.drawable.ic_jpg,
            R.drawable.ic_arrow_forward_grey_24dp,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Same show-then-open flow, but it targets ConvertPdfToImageActivity.
                    if (intertitialAd.isLoaded) {
                        intertitialAd.adListener = object : AdListener() {
                            override fun onAdClosed() {
                                startActivity(
                                    Intent(this@MainActivity, ConvertPdfToImageActivity::class.java)
                                )
                            }

                            override fun onAdFailedToLoad(s: Int) {

                            }

                            override fun onAdLeftApplication() {

                            }

                            override fun onAdLoaded() {

                            }

                            override fun onAdOpened() {

                            }
                        }

                        intertitialAd.show()
                    } else {
                        startActivity(Intent(this@MainActivity, ConvertPdfToImageActivity::class.java))
                    }
                }
            })

        val mergePdf = ConversionItemBlock(
            getString(R.string.merge_pdfs),
            R.drawable.ic_pdf,
            R.drawable.ic_pdf,
            R.drawable.ic_autorenew_grey_24dp,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Same show-then-open flow, but it targets MergePdfActivity.
                    if (intertitialAd.isLoaded) {
                        intertitialAd.adListener = object : AdListener() {
                            override fun onAdClosed() {
                                startActivity(
                                    Intent(this@MainActivity, MergePdfActivity::class.java)
                                )
                            }

                            override fun onAdFailedToLoad(s: Int) {

                            }

                            override fun onAdLeftApplication() {

                            }

                            override fun onAdLoaded() {

                            }

                            override fun onAdOpened() {

                            }
                        }

                        intertitialAd.show()
                    } else {
                        startActivity(Intent(this@MainActivity, MergePdfActivity::class.java))
                    }
                }
            })

        val convWordToPdf = ConversionItemBlock(
            getString(R.string.convert_word_to_pdf),
            R.drawable.ic_docx,
            R.drawable.ic_pdf,
            R.drawable.ic_arrow_forward_grey_24dp,
            object : View.OnClickListener {
                // Mirrors the image-to-PDF tile for a different package: launch and finish if
                // installed, otherwise use the market link with the https fallback.
                override fun onClick(v: View) {
                    val manager = packageManager
                    //Check if app installed
                    if (isPackageInstalled(
                            "com.buriti.mobile.apps.documentconverter",
                            manager
                        )
                    ) {
                        startActivity(manager.getLaunchIntentForPackage("com.buriti.mobile.apps.documentconverter"))
                        finish()
                    } else {
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + "com.buriti.mobile.apps.documentconverter")
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.buriti.mobile.apps.documentconverter")
                                )
                            )
                        }

                    }
                }
            })

        // List order sets grid order: word to PDF first, then merge, PDF to image, image to PDF,
        // PDF to text and text to PDF.
        array.addAll(
            arrayListOf(
                convWordToPdf,
                mergePdf,
                convPdfToImg,
                convImgToPdf,
                convPdfToTxt,
                convTxtToPdf
            )
        )

        val adapter = ConversionItemAdapter(this, array)
        gridView.adapter = adapter
    }

    /**
     * getPackageInfo with flags 0 either returns info, meaning the package is installed, or throws
     * NameNotFoundException, which maps to false. The returned info itself is not used.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    /**
     * After calling the base hook, this builds the storage card, so the card stays hidden until
     * this hook runs.
     */
    override fun onAllPermissionsGranted() {
        super.onAllPermissionsGranted()
        setupDisk()
    }

    /**
     * Shows only a toast. setupDisk is not called, so the storage card keeps whatever visibility
     * the layout gives it.
     */
    override fun onPermissionsNotGranted() {
        super.onPermissionsNotGranted()
        Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show()
    }

    /**
     * Reports space on the internal data partition from Environment.getDataDirectory(), but a tap
     * opens the external storage root.
     */
    private fun setupDisk() {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        // The Long block getters keep the byte products below in Long, so large partitions do not
        // overflow Int.
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        val totalBlocks = stat.blockCountLong
        // formatFileSize turns byte counts into localized readable sizes, which are then inserted
        // into R.string.txt_espaco_livre as free and then total.
        val total = Formatter.formatFileSize(this, blockSize * totalBlocks)
        val free = Formatter.formatFileSize(this, blockSize * availableBlocks)

        // The free-space layout is reached through scrollView and linear in turn, so it is
        // searched only inside that nested container.
        val freeSpaceLayout = findViewById<View>(R.id.scrollView)
            .findViewById<View>(R.id.linear)
            .findViewById<View>(R.id.free_space)

        // The card is hidden before the animation, so it does not appear at full size and then
        // jump when the zoom starts.
        val memoryCard = findViewById<View>(R.id.memory_card)
        memoryCard.visibility = View.INVISIBLE

        freeSpaceLayout.setOnClickListener {
            startActivity(
                Intent(
                    this@MainActivity,
                    VerDocumentosDiretorioActivity::class.java
                ).putExtra(
                    VerDocumentosDiretorioActivity.ARG_DIRETORIO,
                    Environment.getExternalStorageDirectory().absolutePath
                )
            )
        }

        val progressBar = freeSpaceLayout.findViewById<ProgressBar>(R.id.progressBar1)
        val text = freeSpaceLayout.findViewById<TextView>(R.id.detail)
        text.text = getString(R.string.txt_espaco_livre, free, total)
        // Progress is the used percentage. For example, with 1000 total blocks and 250 available,
        // 250*100/1000 = 25, so progress is 100 - 25 = 75. The integer division truncates, so the
        // result always lands on a whole percent.
        progressBar.progress = 100 - (availableBlocks * 100 / totalBlocks).toInt()
        progressBar.visibility = View.INVISIBLE

        // Zooms the card and bar in over 500 ms. onStart makes both visible at the moment the
        // animation begins.
        ViewAnimator
            .animate(findViewById<View>(R.id.memory_card), progressBar)
            .zoomIn()
            .duration(500)
            .onStart {
                findViewById<View>(R.id.memory_card).visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
            }
            .start()
    }

    /**
     * READ_EXTERNAL_STORAGE is the only permission this activity lists.
     */
    override fun permissions(): Array<String> {
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * An inner class, so each instance holds a reference to this activity. It renders
     * HomeItemBlock tiles with R.layout.fragment_home_item_block.
     */
    inner class HomeItemAdapter(context: Context, objects: List<HomeItemBlock>) :
        ArrayAdapter<HomeItemBlock>(context, R.layout.fragment_home_item_block, objects) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)

            // A recycled convertView is reused as is. Only new rows are inflated, with no parent,
            // so the layout root's own parameters from the XML are not applied against the grid.
            val rowView = convertView ?: inflater.inflate(R.layout.fragment_home_item_block, null)

            val itemIcon = rowView.findViewById<ImageView>(R.id.homeItemIconImage)
            // getItem returns a nullable value, and !! asserts the position is within the list the
            // grid passed in.
            itemIcon.setImageResource(item!!.drawableResource)

            // Hiding the icon first and revealing it in onStart replays the 500 ms zoom each time
            // a row is bound, including recycled rows that scroll back into view.
            itemIcon.visibility = View.INVISIBLE
            ViewAnimator
                .animate(itemIcon)
                .zoomIn()
                .duration(500)
                .onStart { itemIcon.visibility = View.VISIBLE }
                .start()

            val label = rowView.findViewById<TextView>(R.id.homeItemTextDescription)
            label.text = item.nome

            // The block's listener is set on the whole row, replacing any listener left on a
            // recycled view.
            rowView.setOnClickListener(item.onClickListener)

            return rowView
        }
    }

    /**
     * Binds ConversionItemBlock tiles: source image on the left, target image on the right, and an
     * arrow between them.
     */
    inner class ConversionItemAdapter(
        context: Context,
        objects: List<ConversionItemBlock>
    ) : ArrayAdapter<ConversionItemBlock>(context, R.layout.fragment_home_conversion_item_block, objects) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)

            val rowView =
                convertView ?: inflater.inflate(R.layout.fragment_home_conversion_item_block, null)

            val leftImageView = rowView.findViewById<ImageView>(R.id.imageLeft)
            val rightImageView = rowView.findViewById<ImageView>(R.id.imageRight)
            val arrowImageView = rowView.findViewById<ImageView>(R.id.arrow)

            // Only the left and right images are hidden and zoomed in. The arrow is set without
            // animation and is never hidden.
            leftImageView.visibility = View.INVISIBLE
            rightImageView.visibility = View.INVISIBLE

            leftImageView.setImageResource(item!!.leftDrawableResource)
            rightImageView.setImageResource(item.rightDrawableResource)
            arrowImageView.setImageResource(item.arrowDrawableResource)

            ViewAnimator
                .animate(leftImageView, rightImageView)
                .zoomIn()
                .duration(500)
                .onStart {
                    leftImageView.visibility = View.VISIBLE
                    rightImageView.visibility = View.VISIBLE
                }
                .start()

            val label = rowView.findViewById<TextView>(R.id.homeItemTextDescription)
            label.text = item.nome

            rowView.setOnClickListener(item.onClickListener)

            return rowView
        }
    }

    /**
     * Inflates R.menu.menu_main and then returns the base result, so whether the menu is displayed
     * depends on the superclass.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu (menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Handled items return true so the event stops here. Any other id is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.privacy_policy -> {
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
                return true
            }
            R.id.rate -> {
                // Uses this app's own package name, with the same market-then-https fallback as
                // the tiles use for other packages.
                val appPackageName = packageName
                try
                {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: android.content.ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }

                return true
            }

            R.id.share -> {
                share()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sends a plain-text share containing this app's https store link, with
     * R.string.the_best_pdf_app as the subject. It goes through a chooser, so the user picks the
     * target app every time.
     */
    private fun share() {
        val i = Intent(Intent.ACTION_SEND)
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.the_best_pdf_app))
        i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + applicationContext.packageName)
        startActivity(Intent.createChooser(i, "Share " + getString(R.string.app_name)))
    }

    companion object {

        /**
         * Private constants scoped to MainActivity.
         */
        private const val PERMISSION_REQUEST_CODE = 1
        private const val LOG_TAG = "MainActivity"
    }
}
