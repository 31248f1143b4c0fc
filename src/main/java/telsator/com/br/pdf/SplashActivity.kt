/*
 * Routes each launch to its first screen. onCreate records whether this is the first run, then
 * either opens the PDF carried by the launching intent or falls to openHome. The first time,
 * openHome does a single read of recent_files for uid in Firebase and stores the chosen home class
 * name under HOME_ACTIVITY, so later launches skip the read. openDiscoveredHome starts whatever
 * name is stored, or MainActivity, and closes the splash.
 */
package telsator.com.br.pdf

import android.content.Intent
import android.os.Bundle

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import telsator.com.br.pdf.util.IntentUtil

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // With the default true, firstRun is true only until false is first stored below.
        PDFApplication.instance.firstRun = PDFApplication.instance.preferences.getBoolean("FIRST_RUN", true)
        if (PDFApplication.instance.firstRun) {

            PDFApplication.instance.preferences.edit().putBoolean("FIRST_RUN", false).commit()
        }

        if (intent.data != null) {
            val file = IntentUtil.readFileFromGmailOpenWithIntent(this, intent)
            startActivity(Intent(this, ViewPdfActivity::class.java)
                    .putExtra(ViewPdfActivity.ARG_PATH, file.absolutePath))
            finish()
        } else {
            openHome()
        }
    }
    private fun openHome() {
        try {
            if (PDFApplication.instance.preferences.getString("HOME_ACTIVITY", null) == null) {
                val firebaseDatabase = FirebaseDatabase.getInstance()
                firebaseDatabase.reference.child("recent_files").child(uid)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // Opening before storing is harmless here, since with nothing
                                // stored the fallback is already MainActivity.
                                openDiscoveredHome()

                                PDFApplication.instance.preferences.edit().putString("HOME_ACTIVITY", MainActivity::class.java.name)
                                        .commit()
                            }

                            override fun onCancelled(databaseError: DatabaseError) {
                                // This must be stored before opening, because openDiscoveredHome
                                // reads the preference and would otherwise fall back to
                                // MainActivity.
                                PDFApplication.instance.preferences.edit().putString("HOME_ACTIVITY", MyDocumentsActivity::class.java.name)
                                        .commit()
                                openDiscoveredHome()
                            }
                        })
            } else {
                openDiscoveredHome()
            }
        } catch (e: Exception) {
            // If starting the query throws, the splash still leaves through the stored or default
            // home.
            openDiscoveredHome()
        }

    }

    private fun openDiscoveredHome() {
        val home = PDFApplication.instance.preferences.getString("HOME_ACTIVITY", null) ?: MainActivity::class.java.name
        startActivity(Intent().setClassName(this, home))
        finish()
    }

}
