/*
 * Asks the user for a new directory name inside a root directory taken from the fragment
 * arguments, creates it with mkdir and hands the resulting File to resultListener. Two paths can
 * create it: the keyboard Done action, and the positive button, whose click handler is attached
 * once the dialog is shown. Both close the dialog only when mkdir succeeds. A text watcher keeps
 * the positive button enabled only while the trimmed name is non-blank and names nothing that
 * already exists in the root. The fragment must be built through newInstance, since onCreateDialog
 * reads the root path from arguments.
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

class ConversionDirectoryNameDialog : DialogFragment() {

    /**
     * No-op by default; callers replace it to receive the created directory, which is delivered
     * after the dialog has been cancelled.
     */
    var resultListener: ResultListener<File> = object : ResultListener<File> {
        override fun onResult(result: File) {
            // Pass
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val view = activity!!.layoutInflater.inflate(R.layout.conversion_filename_dialog, null)
        val userInput = view.findViewById<EditText>(R.id.newFileName)
        userInput.setText("", TextView.BufferType.EDITABLE)

        val builder = AlertDialog.Builder(this.activity!!)
        builder.setView(view)
        // Both the builder flag and the fragment flag are set, so back presses and outside taps do
        // nothing; only Cancel or a successful create closes the dialog.
        builder.setCancelable(false)
        isCancelable = false

        builder.setTitle(getString(R.string.output_directory_name))
        // The null listener is replaced in the show listener, because the button only exists once
        // the dialog is shown.
        builder.setPositiveButton(getString(R.string.start), null)
        builder.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })

        // Throws if the fragment was not created through newInstance, because arguments is then
        // null.
        val rootDirectory = File(arguments!!.getString(ROOT_DIRECTORY))

        val dialog = builder.create()

        userInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is handled, and the name is checked for existence first;
                // for example, an existing "scans" skips mkdir and leaves the dialog open.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val filename = userInput.text.toString()

                    if (!File(rootDirectory, filename).exists()) {
                        val f = File(rootDirectory, userInput.text.toString())

                        // mkdir creates a single level and returns false on any failure, which
                        // leaves the dialog open.
                        if (f.mkdir()) {
                            dialog.cancel()
                            resultListener.onResult(f)
                        }
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default Done
                // handling still runs.
                return false
            }
        })

        userInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Any exception here is swallowed so typing never fails; the button then keeps its
                // previous state.
                try {
                    // Whitespace-only input such as "   " trims to length 0 and disables the
                    // button.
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
            // Puts the cursor after the current text.
            editText.setSelection(editText.text.toString().length)

            val imm =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)


            // The initial state comes from the existence test only; the watcher's blank check
            // applies from the first edit on.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !File(
                rootDirectory,
                editText.text.toString()
            ).exists()

            // Own click handler so the dialog stays open when the directory can't be created
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val nameFile = editText.text.toString()
                    val newFile = File(rootDirectory, nameFile)
                    // There is no existence check here, because mkdir returns false for a
                    // directory that already exists, which leaves the dialog open the same way.
                    if (newFile.mkdir()) {
                        dialog.cancel()
                        resultListener.onResult(newFile)
                    }
                }

            })
        }


        return dialog
    }

    companion object {

        /**
         * Bundle key for the root directory's absolute path.
         */
        val ROOT_DIRECTORY = "ROOT_DIRECTORY"

        @JvmStatic
        fun newInstance(rootDirectory: File): ConversionDirectoryNameDialog {
            val fragment = ConversionDirectoryNameDialog()
            val bundle = Bundle()
            // Storing the path in arguments keeps it available when the fragment is recreated.
            bundle.putString(ROOT_DIRECTORY, rootDirectory.absolutePath)
            fragment.arguments = bundle

            return fragment
        }
    }

}
