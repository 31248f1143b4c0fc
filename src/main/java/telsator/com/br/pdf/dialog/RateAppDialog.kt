/*
 * Rating prompt placed in front of another screen: the intent given to newInstance is started
 * whichever button is pressed, and then the host activity finishes. "Yes" additionally stores
 * mustShowRateDialog = false and opens the app's store page, falling back from the market: scheme
 * to the web URL. "Talk to support" tries a plain-text send intent first, ignoring a missing
 * handler. The store page or mail app is launched after the target, so it appears above that
 * screen.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import telsator.com.br.pdf.R

class RateAppDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        val layoutInflater = activity!!.layoutInflater
        val view = layoutInflater.inflate(R.layout.rate_app_dialog, null)
        view.findViewById<TextView>(R.id.textRateApp).text =
            Html.fromHtml(getString(R.string.text_rate_app))
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        // Blocks back and outside-touch dismissal, so the target screen is reached only through
        // one of the buttons.
        isCancelable = false
        val alertDialog = dialogBuilder.create()
        // arguments!! requires the fragment to come from newInstance; the one intent read here is
        // reused by all four handlers.
        val intentToStart = arguments!!.getParcelable<Intent>("intent")
        view.findViewById<View>(R.id.yes).setOnClickListener {
            alertDialog.cancel()
            // The target starts first so it sits underneath the store page launched below.
            startActivity(intentToStart)
            // commit() is synchronous, so the flag is saved before finish().
            PreferenceManager.getDefaultSharedPreferences(this@RateAppDialog.activity).edit()
                .putBoolean("mustShowRateDialog", false)
                .commit()
            this@RateAppDialog.activity!!.finish()
            val appPackageName = this@RateAppDialog.activity!!.packageName
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }
        view.findViewById<View>(R.id.later).setOnClickListener {
            alertDialog.cancel()
            // "Later" continues to the target without touching mustShowRateDialog.
            startActivity(intentToStart)
            this@RateAppDialog.activity!!.finish()
        }
        view.findViewById<View>(R.id.talkToSupport).setOnClickListener {
            alertDialog.cancel()
            val intent = Intent(Intent.ACTION_SEND).apply {
                data = Uri.parse("mailto:feedback@pdfreader.example")
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "PDF - Feedback")
                putExtra(Intent.EXTRA_TEXT, "")
            }
            try {
                startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
            // The target is started whether or not a mail app was found.
            startActivity(intentToStart)
            this@RateAppDialog.activity!!.finish()
        }
        view.findViewById<View>(R.id.noThanks).setOnClickListener {
            alertDialog.cancel()
            // Same as "later": continue to the target and finish, with the stored flag unchanged.
            startActivity(intentToStart)
            this@RateAppDialog.activity!!.finish()
        }
        return alertDialog
    }

    companion object {
        @JvmStatic
        fun newInstance(intent: Intent): RateAppDialog {
            val fragment = RateAppDialog()
            val bundle = Bundle()
            // The key must match the "intent" read by getParcelable in onCreateDialog.
            bundle.putParcelable("intent", intent)
            fragment.arguments = bundle
            return fragment
        }
    }
}
