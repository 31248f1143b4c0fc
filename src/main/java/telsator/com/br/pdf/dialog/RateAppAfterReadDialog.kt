/*
 * Rating prompt shown after reading, where every button cancels the dialog and then finishes the
 * host activity. Only "yes" writes mustShowRateDialog = false to the default shared preferences
 * and then opens the app's store page, trying the market: scheme first and the web store URL when
 * nothing handles it. "Talk to support" fires a plain-text send intent and ignores a missing
 * handler. "Later" and "no thanks" only close, leaving the stored flag as it was.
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

class RateAppAfterReadDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        val layoutInflater = activity!!.layoutInflater
        val view = layoutInflater.inflate(R.layout.rate_app_after_read_dialog, null)
        // Html.fromHtml renders the markup inside the string resource, so formatting in
        // text_rate_app shows up styled.
        view.findViewById<TextView>(R.id.textRateApp).text =
            Html.fromHtml(getString(R.string.text_rate_app))
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        // With cancel disabled the user has to pick one of the four buttons.
        isCancelable = false
        val alertDialog = dialogBuilder.create()
        view.findViewById<View>(R.id.yes).setOnClickListener {
            alertDialog.cancel()
            // commit() writes synchronously, so the flag is stored before the activity finishes.
            PreferenceManager.getDefaultSharedPreferences(this@RateAppAfterReadDialog.activity).edit()
                .putBoolean("mustShowRateDialog", false)
                .commit()
            // The host is finished before the store opens, so leaving the store does not return to
            // it.
            this@RateAppAfterReadDialog.activity!!.finish()
            val appPackageName = this@RateAppAfterReadDialog.activity!!.packageName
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
            this@RateAppAfterReadDialog.activity!!.finish()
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
                // When no app can send, the exception is swallowed and the host is still finished
                // below.
                startActivity(intent)
            } catch (ignored: ActivityNotFoundException) {
            }
            this@RateAppAfterReadDialog.activity!!.finish()
        }
        // Same effect as "later": the dialog closes and the host finishes, with no preference
        // written.
        view.findViewById<View>(R.id.noThanks).setOnClickListener {
            alertDialog.cancel()
            this@RateAppAfterReadDialog.activity!!.finish()
        }
        return alertDialog
    }

    companion object {
        @JvmStatic
        fun newInstance(intent: Intent): RateAppAfterReadDialog {
            val fragment = RateAppAfterReadDialog()
            val bundle = Bundle()
            // The intent is stored under the key "intent".
            bundle.putParcelable("intent", intent)
            fragment.arguments = bundle
            return fragment
        }
    }
}
