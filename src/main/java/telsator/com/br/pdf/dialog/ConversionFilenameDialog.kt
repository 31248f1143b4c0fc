/*
 * Asks the user for a PDF file name inside a root directory taken from the fragment arguments,
 * creates an empty file there and passes it to resultListener. The name starts as "file.pdf". Both
 * the keyboard Done action and the positive button add a .pdf suffix when it is missing and call
 * createNewFile, closing the dialog only when that returns true. A text watcher enables the
 * positive button only while the trimmed text is non-blank and no entry with exactly that text
 * exists in the root. Instances must come from newInstance, since onCreateDialog reads the root
 * path from arguments.
 */
package telsator.com.br.pdf.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import telsator.com.br.pdf.R
import telsator.com.br.pdf.listener.ResultListener

class ConversionFilenameDialog : DialogFragment() {

    /**
     * No-op until a caller replaces it; it receives the new empty file after the dialog is
     * cancelled.
     */
    var resultListener: ResultListener<File> = object : ResultListener<File> {
        override fun onResult(result: File) {
            // Pass
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = activity!!.layoutInflater.inflate(R.layout.conversion_filename_dialog, null)
        val userInput = view.findViewById<EditText>(R.id.newFileName)
        // Prefilled name; the show listener moves the cursor after it, to position 8.
        userInput.setText("file.pdf", TextView.BufferType.EDITABLE)

        val builder = AlertDialog.Builder(this.activity!!)
        builder.setView(view)
        builder.setCancelable(false)
        // Back presses and outside taps are ignored, so only Cancel or a successful create closes
        // the dialog.
        isCancelable = false

        builder.setTitle(getString(R.string.file_name))
        // Null listener; the handler that keeps the dialog open on failure is attached in the show
        // listener, once the button exists.
        builder.setPositiveButton(getString(R.string.start), null)
        builder.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })

        // Throws when arguments is null, that is, when the fragment was not built by newInstance.
        val rootDirectory = File(arguments!!.getString(ROOT_DIRECTORY))

        val dialog = builder.create()

        userInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val filename = userInput.text.toString()

                    // Existence is tested on the text as typed, before the suffix is added: for
                    // "report" it tests "report", then creates "report.pdf".
                    if (!File(rootDirectory, filename).exists()) {
                        try {
                            var text = userInput.text.toString()
                            // The check ignores case: "Scan.PDF" is kept as is, while "scan"
                            // becomes "scan.pdf".
                            if (!text.endsWith(".pdf", ignoreCase = true)) {
                                text += ".pdf"
                            }

                            val f = File(rootDirectory, text)
                            // createNewFile returns false if the file already exists and throws
                            // IOException on failure; both leave the dialog open, and the
                            // exception is only printed.
                            if (f.createNewFile()) {
                                dialog.cancel()

                                resultListener.onResult(f)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
                // Not consuming the action lets the editor's default Done handling run.
                return false
            }
        })

        userInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Exceptions are swallowed so a failed lookup never breaks typing.
                try {
                    // A trimmed length of 0 means blank input, which disables the button.
                    if (charSequence.trim().length == 0) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !File(
                            rootDirectory,
                            userInput.text.toString()
                        ).exists()
                    }
                } catch (e: Exception) {
                }
            }
        })


        dialog.setOnShowListener {

            val editText = view.findViewById<EditText>(R.id.newFileName)
            editText.setSelection(editText.text.toString().length)

            val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)


            // Initial button state: with the prefilled "file.pdf", the button starts disabled when
            // that file already exists in the root.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !File(
                rootDirectory,
                editText.text.toString()
            ).exists()

            // Own click handler so the dialog stays open when the file can't be created
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    try {
                        var nameFile = editText.text.toString()

                        // Same suffix rule as the Done path.
                        if (!nameFile.endsWith(".pdf", ignoreCase = true)) {
                            nameFile += ".pdf"
                        }

                        val newFile = File(rootDirectory, nameFile)
                        // On false or an exception the dialog stays open and nothing is reported
                        // to the listener.
                        if (newFile.createNewFile()) {
                            dialog.cancel()
                            resultListener.onResult(newFile)
                        }
                    } catch (e: Exception) {
                        // Pass
                    }

                }

            })
        }

        return dialog
    }

    companion object {

        /**
         * Bundle key under which newInstance stores the root path.
         */
        val ROOT_DIRECTORY = "ROOT_DIRECTORY"

        @JvmStatic
        fun newInstance(rootDirectory: File): ConversionFilenameDialog {
            val fragment = ConversionFilenameDialog()
            val bundle = Bundle()
            // The absolute path lets File() in onCreateDialog rebuild the same directory whatever
            // the working directory is.
            bundle.putString(ROOT_DIRECTORY, rootDirectory.absolutePath)
            fragment.arguments = bundle

            return fragment
        }
    }

}
