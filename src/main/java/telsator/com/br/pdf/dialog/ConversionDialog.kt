/*
 * Builds a list dialog whose tapped row starts one of three conversion screens.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import telsator.com.br.pdf.ConvertImageToPdfActivity
import telsator.com.br.pdf.ConvertTextToPdfActivity
import telsator.com.br.pdf.MergePdfActivity
import telsator.com.br.pdf.R

/**
 * Lists the conversions that make a PDF and starts the one chosen.
 */
class ConversionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This order must match the which values below: 0 is images, 1 is text, and any other
        // index merges PDFs.
        val items = arrayOf(getString(R.string.convert_image_to_pdf), getString(R.string.convert_text_to_pdf), getString(R.string.merge_pdfs))
        // activity!! requires the fragment to be attached when the dialog is built.
        return AlertDialog.Builder(activity!!)
                .setItems(items) { _, which ->
                    val intent = when (which) {
                        // Only the image screen is given a mode here, and it is MODE_DEFAULT, the
                        // same value the tests launch it with.
                        0 -> Intent(activity, ConvertImageToPdfActivity::class.java)
                                .putExtra(ConvertImageToPdfActivity.MODE, ConvertImageToPdfActivity.MODE_DEFAULT)
                        1 -> Intent(activity, ConvertTextToPdfActivity::class.java)
                        else -> Intent(activity, MergePdfActivity::class.java)
                    }
                    startActivity(intent)
                }
                .create()
    }
}
