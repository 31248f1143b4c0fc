/*
 * Runs one file conversion. The converter class named in the intent is created by reflection and
 * run with a listener that updates the progress views. On completion it either shows the rate
 * dialog or starts the result intent and finishes. A falling image animation plays during the job,
 * and a banner ad loads outside the sabado() window. As a rewarded video listener, a reward reruns
 * the whole job.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import telsator.com.br.pdf.converter.ConversionListener
import telsator.com.br.pdf.converter.Converter
import telsator.com.br.pdf.dialog.RateAppDialog
import android.os.Bundle

class ConversionActivity : BaseActivity(), RewardedVideoAdListener {
    var mustShowRateDialog: Boolean = false

    companion object {
        /**
         * Intent extra keys; ARG_CONVERTER holds the fully qualified name of a Converter class.
         */
        val ARG_SOURCE = "ARG_SOURCE"
        val ARG_TARGET = "ARG_TARGET"
        val ARG_CONVERTER = "ARG_CONVERTER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = getString(R.string.converting)
        doConversionJob()
    }

    private fun doConversionJob() {
        // Defaults to true when the preference has never been written.
        mustShowRateDialog =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("mustShowRateDialog", true)

        // Each fall lasts 8000 ms and repeats up to 10000 times, so the image keeps moving through
        // a long conversion.
        ViewAnimator
            .animate(findViewById<ImageView>(R.id.image))
            .fall()
            .duration(8000)
            .repeatCount(10000)
            .start()

        // The converter class name is passed in the intent
        val converter = Class.forName(intent.getStringExtra(ARG_CONVERTER)).newInstance() as Converter
        // The named class needs a public no-argument constructor and must implement Converter; a
        // missing or wrong name throws, and nothing here catches it.
        converter.convert(this, intent, object : ConversionListener {
            override fun onStart() {
                val progressBar: ProgressBar = findViewById(R.id.progressBar)
                progressBar.progress = 0
            }

            override fun onComplete(intent: Intent) {
                try {
                    // If showing the dialog throws, the catch falls back to opening the result
                    // directly.
                    if(mustShowRateDialog) {
                        RateAppDialog.newInstance(intent).show(supportFragmentManager, "")
                    } else {
                        startActivity(intent)
                        finish()
                    }

                } catch (ex: Exception) {
                    startActivity(intent)
                    finish()
                }
            }

            override fun onStep(step: Int, stepMessage: String) {
                val progressBar: ProgressBar = findViewById(R.id.progressBar)
                // step is shown as a percentage, so step 40 shows 40% next to the bar.
                progressBar.progress = step

                val progress: TextView = findViewById(R.id.status)
                progress.text = "$step%"

                val status: TextView = findViewById(R.id.statusMessage)
                status.text = stepMessage
            }
        })
        if (!sabado()) {
            showAdView()
        }
    }

    /**
     * Runs the conversion again from the start, rereading the preference, restarting the animation
     * and reloading the banner.
     */
    override fun onRewarded(reward: RewardItem) {
        doConversionJob()
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        loadRewardedVideoAd()
    }

    private fun showAdView() {
        findViewById<AdView>(R.id.adView).loadAd(
            AdRequest.Builder()
                .build()
        )
    }

    override fun onRewardedVideoAdLeftApplication() {}
    override fun onRewardedVideoAdClosed() {}
    override fun onRewardedVideoAdLoaded() {}
    private fun loadRewardedVideoAd() {}
    override fun onRewardedVideoStarted() {}
    override fun onRewardedVideoAdOpened() {}
}
