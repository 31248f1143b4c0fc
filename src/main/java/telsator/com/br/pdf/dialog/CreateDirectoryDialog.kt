/*
 * Shows a dialog that cannot be dismissed by back or outside touch, asks for a folder name, and
 * creates that folder inside the directory path the host activity received under ARG_DIRETORIO.
 * The positive button gets a null listener at build time and is rewired once the dialog is shown,
 * so a failed mkdir leaves the dialog open instead of dismissing it. A text watcher keeps that
 * button enabled only while the name is non-blank and not already taken, and the keyboard's Done
 * action runs the same create-and-refresh path. On success the dialog cancels and the host's
 * doLoadFiles reloads its listing.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import telsator.com.br.pdf.R
import telsator.com.br.pdf.VerDocumentosDiretorioActivity
import java.io.File

class CreateDirectoryDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is built.
        val layoutInflater = activity!!.layoutInflater
        val view = layoutInflater.inflate(R.layout.create_directory_dialog, null)
        val editNewFileName = view.findViewById<EditText>(R.id.newFileName)
        val dialogBuilder = AlertDialog.Builder(activity!!)
        dialogBuilder.setView(view)
        dialogBuilder.setCancelable(false)
        // The fragment's own flag is the one a DialogFragment applies to its dialog, so both are
        // set to block back and outside-touch dismissal.
        isCancelable = false
        dialogBuilder.setTitle(getString(R.string.create_directory))
        // A null listener here; the real handler is attached in the show listener, because
        // getButton only returns the button once the dialog is shown.
        dialogBuilder.setPositiveButton(
            getString(R.string.go), null
        )
        dialogBuilder.setNegativeButton(
            getString(R.string.cancel)
        ) { dialog, _ -> dialog.cancel() }
        // The parent folder comes from the host activity's intent, not from this fragment's
        // arguments; a missing extra makes dirName!! throw.
        val dirName = activity!!.intent.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO)
        val rootDirectory = File(dirName!!)
        val alertDialog = dialogBuilder.create()
        editNewFileName.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // mkdir returns false when the folder cannot be made, and then the dialog simply
                // stays open with the typed name.
                if (!File(rootDirectory, editNewFileName.text.toString()).exists()) {
                    if (File(rootDirectory, editNewFileName.text.toString()).mkdir()) {
                        alertDialog.cancel()
                        (activity as VerDocumentosDiretorioActivity).doLoadFiles()
                    }
                }
            }
            // Returning false leaves the editor action to the default handling.
            false
        }
        editNewFileName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // disable the button if the name is blank or the directory already exists
                try {
                    // Trimming everything up to ' ' drops spaces and control characters, so "   "
                    // counts as empty and disables the button.
                    if (s.trim { it <= ' ' }.isEmpty()) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        return
                    }
                    // For example, typing "Docs" when rootDirectory/Docs already exists as a file
                    // or folder disables the button.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !File(
                        rootDirectory, editNewFileName.text.toString()
                    ).exists()
                } catch (ignore: Exception) { }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        alertDialog.setOnShowListener {
            val fileNameEdit = view.findViewById<EditText>(R.id.newFileName)
            // Puts the cursor after any text already in the field.
            fileNameEdit.setSelection(fileNameEdit.text.toString().length)
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(fileNameEdit, InputMethodManager.SHOW_IMPLICIT)

            // disable ok button when a directory with this name already exists
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !File(
                rootDirectory, fileNameEdit.text.toString()
            ).exists()
            val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Replacing the button's click listener means the dialog no longer dismisses
            // automatically; it closes only through cancel() below.
            button!!.setOnClickListener {
                if (File(rootDirectory, fileNameEdit.text.toString()).mkdir()) {
                    alertDialog.cancel()
                    (activity as VerDocumentosDiretorioActivity).doLoadFiles()
                }
            }
        }
        return alertDialog
    }

    companion object {
        @JvmStatic
        fun newInstance(): CreateDirectoryDialog {
            // The empty Bundle carries nothing; the target directory is read from the activity
            // intent instead.
            val fragment = CreateDirectoryDialog()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
