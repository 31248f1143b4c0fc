/*
 * Shows a dialog that asks for a zip file name and then builds that archive from a list of files
 * in the background. The file list travels through the fragment arguments: newInstance stores it,
 * and onCreateDialog and the confirm button read it back. The target folder comes from the hosting
 * activity's intent. The confirm button is enabled only while the typed name is non-blank and no
 * file of that name exists in the folder. After writing, the host activity reloads its file
 * listing on the UI thread.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.Context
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
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.listener.ResultListener
import telsator.com.br.pdf.zip.ZipFileBuilder

class ZipFilesDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(files: ArrayList<File>): ZipFilesDialog {
            val dialog = ZipFilesDialog()
            dialog.arguments = Bundle().apply {
                // The key "files" must match the reads in onCreateDialog and in the confirm click
                // handler.
                putSerializable("files", files)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity!!.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.create_zip_dialog, null)
        val files = arguments!!.getSerializable("files") as ArrayList<File>
        // For a single file, the last extension is swapped for .zip, so "report.pdf" becomes
        // "report.zip". A name with no dot makes lastIndexOf return -1, substring throws, and the
        // name falls back to "files.zip".
        val defaultName = if (files.size == 1) {
            try {
                val name = files[0].name
                "${name.substring(0, name.lastIndexOf("."))}.zip"
            } catch (e: Exception) {
                "files.zip"
            }
        } else {
            "files.zip"
        }

        val editText = dialogLayout.findViewById<EditText>(R.id.newFileName)
        editText.setText(defaultName, TextView.BufferType.EDITABLE)

        val builder = AlertDialog.Builder(activity!!)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        // DialogFragment applies its own cancelable flag to the dialog, so the builder setting
        // alone would not hold.
        isCancelable = false
        builder.setTitle(getString(R.string.create_zip))
        // The click handler is attached in the show listener. That way a tap does not auto-dismiss
        // the dialog, and it stays open when the zip file cannot be created.
        builder.setPositiveButton(getString(R.string.go), null)
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }

        val dialog = builder.create()
        try {
            // If this extra is missing, File(directory) throws, and the catch below returns the
            // dialog with none of the listeners attached.
            val directory = activity!!.intent.getStringExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO)
            val location = File(directory)
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!File(location, editText.text.toString()).exists()) {
                        val zipFile = File(location, editText.text.toString())
                    }
                }
                false
            }

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    try {
                        // A blank or whitespace-only name disables the button. Otherwise the
                        // button is enabled only if no file of that name exists yet.
                        if (s.trim().isEmpty()) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        } else {
                            val zipFile = File(location, editText.text.toString())
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !zipFile.exists()
                        }
                    } catch (_: Exception) {}
                }

                override fun afterTextChanged(s: Editable) {
                }
            })

            dialog.setOnShowListener {
                //Force the keyboard to be presented
                editText.setSelection(editText.text.toString().length)

                val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)

                // The initial state is set here because setText ran before the watcher was
                // attached, so the watcher never checked the default name.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = !File(location, editText.text.toString()).exists()

                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!
                button.setOnClickListener {
                    val zipFile = File(location, editText.text.toString())
                    // createNewFile returns false if the file already exists or cannot be created.
                    // In that case the dialog stays open.
                    if (zipFile.createNewFile()) {
                        zipFiles(zipFile, arguments!!.getSerializable("files") as List<File>)
                        dialog.cancel()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return dialog
    }

    fun zipFiles(outputFile: File, files: List<File>) {
        // The cast runs on the caller's thread before the background work starts, so the callback
        // later holds this activity reference.
        val activity = activity as VerDocumentosDiretorioActivity
        async {
            val zipFileBuilder = ZipFileBuilder()
            files.forEach {
                zipFileBuilder.addFile(it)
            }
            zipFileBuilder.writeToFile(outputFile, object : ResultListener<Boolean> {
                override fun onResult(result: Boolean) {
                    // The listing is reloaded whatever the Boolean result is.
                    activity.runOnUiThread {
                        activity.doLoadFiles()
                    }
                }
            })
        }
    }

}
