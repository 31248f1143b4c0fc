/*
 * Reads a text file whose path arrives as a string extra and renders its content as markdown. The
 * loading view is shown while async reads the file. The markdown view then takes its place on the
 * UI thread.
 */
package telsator.com.br.pdf

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.google.android.gms.ads.AdRequest
import java.io.File
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.extensions.getContentText
import kotlinx.android.synthetic.main.activity_view_txt.*

class ViewTxtActivity : BaseActivity() {

    companion object {
        /**
         * Key for the extra that holds the file path as a string.
         */
        var ARG_PATH = "PATH"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_txt)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        loadingContent.visibility = View.VISIBLE
        markdownView.visibility = View.INVISIBLE

        // The banner loads only when sabado() returns false.
        if (!sabado()) {
            showAdBanner()
        }

        loadFile()
    }

    private fun showAdBanner() {
        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {

                onBackPressed()
                return true
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    private fun loadFile() = async {

        val file = File(intent.getStringExtra(ARG_PATH))
        // The file is read inside async, away from the view updates below.
        val markdown = file.getContentText()

        runOnUiThread({

            // The title becomes the file name once the content is loaded, not before.
            setTitle(file.name)
            loadingContent.visibility = View.INVISIBLE
            markdownView.visibility = View.VISIBLE
            markdownView.loadMarkdown(markdown)
        })
    }
}
