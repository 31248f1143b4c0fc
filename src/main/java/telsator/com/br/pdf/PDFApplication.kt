/*
 * Runs process-wide setup once, before any activity starts. It sets the default font, loads
 * default shared preferences, enables Firebase offline persistence, initializes Paper storage, the
 * ads SDK and the network client, and starts ACRA crash reporting with a custom sender. It stores
 * itself in the companion so other code can reach it through instance.
 */
package telsator.com.br.pdf

import android.content.SharedPreferences
import android.preference.PreferenceManager

import androidx.multidex.MultiDexApplication

import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.FirebaseDatabase

import io.paperdb.Paper

import telsator.com.br.pdf.crash.SlackCrashSender
import telsator.com.br.pdf.network.ClientApi

import org.acra.ACRA
import org.acra.annotation.ReportsCrashes

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

@ReportsCrashes
class PDFApplication: MultiDexApplication() {
    lateinit var preferences: SharedPreferences
        private set
    var firstRun = false

    companion object {
        /**
         * Assigned at the start of onCreate, so reading it any earlier throws.
         */
        lateinit var instance: PDFApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        PDFApplication.instance = this

        CalligraphyConfig.initDefault(
                CalligraphyConfig.Builder()
                        .setDefaultFontPath("OpenSans-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        )

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Firebase requires persistence to be enabled before any other use of the database
        // instance, so this call sits at process start.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        Paper.init(this)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        ClientApi.initialize()

        ACRA.init(this)
        ACRA.getErrorReporter().setReportSender(SlackCrashSender())
    }
}
