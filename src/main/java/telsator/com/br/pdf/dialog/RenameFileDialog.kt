/*
 * Shows a dialog that renames a file, passed in through the arguments, inside the directory named
 * by the host activity's intent extra. newInstance stores the File under "file", and
 * onCreateDialog reads it back and fills the edit field with the current name. As the user types,
 * the positive button is kept enabled only while the trimmed text is non-empty and no file with
 * that name exists in the directory. A successful rename, either from the keyboard's Done action
 * or from the positive button, closes the dialog and calls doLoadFiles on the host. The host must
 * be a VerDocumentosDiretorioActivity because the code casts the activity to it.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import telsator.com.br.pdf.R
import telsator.com.br.pdf.VerDocumentosDiretorioActivity

class RenameFileDialog : DialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(file: File): RenameFileDialog {
            val dialog = RenameFileDialog()
            val args = Bundle()
            args.putSerializable("file", file)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity!!)

        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.rename_file_dialog, null)

        val file = arguments!!.getSerializable("file") as File
        val newFileName = view.findViewById<EditText>(R.id.newFileName)
        newFileName.setText(file.name, TextView.BufferType.EDITABLE)

        builder.setView(view)
        // The builder and the fragment are both made non-cancelable, so Back or a tap outside does
        // not close the dialog; only Cancel or a successful rename does.
        builder.setCancelable(false)
        isCancelable = false

        builder.setTitle(getString(R.string.rename_file))
        // The null listener keeps the button from dismissing the dialog on its own; the real
        // listener is attached in onShow, so a failed rename leaves the dialog open.
        builder.setPositiveButton(getString(R.string.go), null)
        builder.setNegativeButton(getString(R.string.cancel)
        ) { dialog, _ -> dialog.cancel() }

        // The target folder comes from the intent, not from file.parentFile, so renameTo places
        // the file in this directory.
        val dir = activity!!.intent.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO)
        val directory = File(dir)

        val alertDialog = builder.create()

        // Returning false lets the default Done handling still run whether or not the rename
        // succeeded.
        newFileName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!File(directory, newFileName.text.toString()).exists()
                    && file.renameTo(File(directory, newFileName.text.toString()))
                ) {
                    alertDialog.cancel()
                    (activity as VerDocumentosDiretorioActivity).doLoadFiles()
                }
            }
            false
        }
        newFileName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    // For example, the input "   " trims to empty, which disables the button
                    // before any file lookup.
                    if (s.trim().isEmpty()) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        return
                    }

                    // The check uses the untrimmed text, so "a.pdf " and "a.pdf" are treated as
                    // different names.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                        !File(
                            directory,
                            newFileName.text.toString()
                        ).exists()
                    )
                } catch (ex: Exception) {
                    // nothing to do
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Dialog buttons exist only once the dialog is shown, so their state and click handler are
        // set up here.
        alertDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface) {
                val nFileName = view.findViewById<EditText>(R.id.newFileName)
                // Places the cursor after the prefilled name; for "report.pdf" the selection index
                // is 10.
                nFileName.setSelection(nFileName.text.toString().length)
                val service =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                service.showSoftInput(nFileName, InputMethodManager.SHOW_IMPLICIT)
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setEnabled(!File(directory, nFileName.text.toString()).exists())
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener {
                        // When renameTo returns false, the dialog stays open so the user can edit
                        // the name.
                        if (file.renameTo(File(directory, nFileName.text.toString()))) {
                            alertDialog.cancel()
                            (activity as VerDocumentosDiretorioActivity).doLoadFiles()
                        }
                    }
            }
        })

        return alertDialog
    }
}
