/*
 * Shows an image file received as a File extra, along with the other visible jpg, png and jpeg
 * files in its folder, as swipeable pages in a ViewPager. onCreate shows the loader and starts
 * loadFiles, which builds the list inside async and then hands it to setupView on the UI thread.
 * setupView installs SectionsPagerAdapter and opens the page of the received file. The adapter's
 * itens list and the pager's current index are read together by the convert button and the share
 * menu. Tapping any image calls toogleUi, which fades the app bar and the convert button out or
 * back in.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdRequest
import com.squareup.picasso.Picasso
import java.io.File
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.hide
import kotlinx.android.synthetic.main.activity_view_image.*

class ViewImageActivity : BaseActivity() {

    companion object {
        /**
         * Key for the File extra this activity reads; the nested fragment also stores its image
         * path string under it.
         */
        var FILE = "FILE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_image)
        setTitle(getString(R.string.image_viewer))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The banner loads only when sabado() returns false.
        if (!sabado()) {
            showAdBanner()
        }
        loader.visibility = View.VISIBLE
        loadFiles()

        convert.setOnClickListener {

            // The adapter exists only once loadFiles has finished, so taps before then do nothing.
            if (container.adapter !is SectionsPagerAdapter) {
                return@setOnClickListener
            }

            // With an empty list, currentItem is 0 and itens[0] throws IndexOutOfBoundsException,
            // which the catch below absorbs.
            try {
                val intent = Intent(this@ViewImageActivity, ConvertImageToPdfActivity::class.java)
                val adapter = container.adapter as SectionsPagerAdapter
                intent.putExtra(ConvertImageToPdfActivity.FILE, adapter.itens[container.currentItem].absolutePath)

                startActivity(intent)
            } catch (ex: IndexOutOfBoundsException) {
                ex.printStackTrace()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_view_image, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.share -> {

                // Before loading finishes, the item is consumed here and nothing is shared.
                if (container.adapter !is SectionsPagerAdapter) {
                    return true
                }

                val adapter = container.adapter as SectionsPagerAdapter
                // getOrNull yields null for an empty list, so nothing is shared in that case.
                adapter.itens.getOrNull(container.currentItem)?.let { shareSingle(it) }
                return super.onOptionsItemSelected(item)
            }

            else -> {

                return super.onOptionsItemSelected(item)
            }
        }

    }

    private fun loadFiles() = async {

        // Listing the folder and filtering it runs inside async; results reach the views only
        // through runOnUiThread below.
        val file = intent.getSerializableExtra(FILE) as File
        val parent = file.parentFile
        val list = mutableListOf<File>()

        // Visible jpg/png/jpeg files next to the opened one; just the opened one when the folder
        // cannot be listed
        list.addAll((parent.listFiles() ?: arrayOf(file)).toList().filter { !it.isHidden && !it.isDirectory && (it.name.endsWith("jpg", true) || it.name.endsWith("png", true) || it.name.endsWith("jpeg", true)) })

        runOnUiThread {

            // Background image and progress bar are hidden once the list is ready, even when it is
            // empty.
            bgImageView.hide()
            progressBar.hide()
            setupView(list, file)
            // Flips the app bar and convert button from whatever visibility they have after setup.
            toogleUi()
        }
    }

    fun setupView(files: List<File>, current: File) {

        container.adapter = SectionsPagerAdapter(supportFragmentManager, files)
        container.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The title follows the file name of each newly selected page.
            override fun onPageSelected(position: Int) {
                val sectionsPagerAdapter = container.adapter as SectionsPagerAdapter
                setTitle(sectionsPagerAdapter.getPageTitle(position))
            }
        })
        // indexOf gives -1 when the received file was filtered out, for example a .gif or a hidden
        // file; coerceAtLeast turns -1 into 0, so the first page opens.
        val index = files.indexOf(current).coerceAtLeast(0)
        container.currentItem = index
    }

    fun toogleUi() {

        // appBarLayout's visibility alone decides the direction; convert is expected to match it.
        if (appBarLayout.visibility == View.VISIBLE) {

            // Visibility is set to INVISIBLE only in onStop, after the 500 ms fade, so the views
            // stay in place while they fade.
            ViewAnimator.animate(appBarLayout, convert)
                    .fadeOut()
                    .onStop({
                        appBarLayout.visibility = View.INVISIBLE
                        convert.visibility = View.INVISIBLE
                    })
                    .duration(500).start()
        } else {

            // Views become VISIBLE in onStart, so they can be seen while their alpha rises.
            ViewAnimator.animate(appBarLayout, convert)
                    .fadeIn()
                    .onStart({
                        appBarLayout.visibility = View.VISIBLE
                        convert.visibility = View.VISIBLE
                    })
                    .duration(500).start()
        }
    }

    private fun showAdBanner() {
        adView.loadAd(AdRequest.Builder().build())
    }

    class ViewImageFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

            val view = inflater.inflate(R.layout.fragment_view_image, container, false)
            val imageView = view.findViewById<PhotoView>(R.id.imageView)

            // arguments!! depends on the fragment being built through newInstance, which stores
            // the absolute path.
            val file = File(arguments!!.getString(FILE) as String)
            // centerInside scales the image to fit a 1080x1920 box while keeping its aspect ratio:
            // 4000x3000 gives factor min(0.27, 0.64) = 0.27, so it becomes 1080x810.
            Picasso.with(activity)
                    .load(file)
                    .resize(1080, 1920)
                    .centerInside()
                    .into(imageView)

            imageView.setOnClickListener {
                // This cast assumes the fragment is hosted by ViewImageActivity.
                val activity = activity as ViewImageActivity

                activity.toogleUi()
            }

            return view
        }

        companion object {
            fun newInstance(item: File): ViewImageFragment {
                val bundle = Bundle()

                bundle.putString(FILE, item.absolutePath)
                val fragment = ViewImageFragment()

                fragment.arguments = bundle
                return fragment
            }
        }

    }

    // Page order and page count follow itens exactly; getItem makes a fragment for the file at
    // that position.
    inner class SectionsPagerAdapter(fm: FragmentManager, var itens: List<File>) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return ViewImageFragment.newInstance(itens[position])
        }

        override fun getCount(): Int {
            return itens.size
        }

        override fun getPageTitle(position: Int): CharSequence {

            return itens[position].name
        }
    }

}
