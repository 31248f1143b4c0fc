/*
 * Shows a non-cancelable dialog with two choices from its layout. "yes" only closes the dialog,
 * while "noThanks" also finishes the hosting activity. newInstance attaches an empty argument
 * bundle.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import telsator.com.br.pdf.R

class ViewAdDialog : DialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): ViewAdDialog {
            val dialog = ViewAdDialog()
            val args = Bundle()
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity!!)

        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.view_ad_dialog, null)

        builder.setView(view)
        builder.setCancelable(false)
        // Because the dialog cannot be cancelled, the user must pick one of the two views to leave
        // it.
        isCancelable = false

        val alertDialog = builder.create()

        view.findViewById<View>(R.id.yes).setOnClickListener { alertDialog.cancel() }

        view.findViewById<View>(R.id.noThanks).setOnClickListener {
            alertDialog.cancel()
            // Closing the dialog and then finishing the activity takes the user out of the
            // activity that showed the dialog.
            activity!!.finish()
        }

        return alertDialog
    }
}
