/*
 * Collects PDF files in a two-column grid and passes them to a conversion screen that uses
 * PdfToImageConverter. Files come from the FILE extra (a path string) or from
 * VerDocumentosDiretorioActivity opened in multi-selection mode for "pdf" files. Each return from
 * that picker appends to the list of the current ItemAdapter, which is then swapped for a new
 * adapter. The convert button stays invisible until the list has a file, and it bounces out when
 * the last file is removed. Pressing it opens ConversionDirectoryNameDialog rooted at the public
 * Documents folder, and the File it returns goes to ConversionActivity together with the selected
 * files.
 */
package telsator.com.br.pdf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.viewanimator.ViewAnimator
import java.io.File
import telsator.com.br.pdf.converter.PdfToImageConverter
import telsator.com.br.pdf.dialog.ConversionDirectoryNameDialog
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.listener.ResultListener
import telsator.com.br.pdf.util.showPdfPreview
import kotlinx.android.synthetic.main.activity_convert_pdf_to_image.*

class ConvertPdfToImageActivity : BaseActivity() {

    companion object {
        /**
         * Matched in onActivityResult to tell the picker's result apart from other requests.
         */
        val REQUEST_CODE_SELECTION = 1000
        /**
         * Extra key whose value is read with getStringExtra and !!, so anything other than a
         * string under this key throws in onCreate.
         */
        val FILE = "FILE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_pdf_to_image)
        title = getString(R.string.convert_pdf_to_image)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // An empty adapter is set at once so that selectedFiles and onActivityResult can always
        // cast recyclerView.adapter to ItemAdapter.
        recyclerView.adapter = ItemAdapter(arrayListOf())
        emptyMessage.visibility = View.VISIBLE
        convert.visibility = View.INVISIBLE

        add.setOnClickListener {
            openItemSelection()
        }

        convert.setOnClickListener {
            showFilenameDialog()
        }

        // With a preset file the picker is skipped; without one it opens at once, and cancelling
        // it then finishes the screen because the list is still empty.
        if (intent.hasExtra(FILE)) {
            recyclerView.adapter = ItemAdapter(arrayListOf(File(intent.getStringExtra(FILE)!!)))
            emptyMessage.visibility = View.INVISIBLE
            showConvertButton()
        } else {
            openItemSelection()
        }
    }

    private fun showConvertButton() {
        val convert = findViewById<View>(R.id.convert)
        ViewAnimator.animate(convert)
            .bounceIn()
            .duration(500)
            .onStart {
                convert.visibility = View.VISIBLE
            }
            .start()
    }

    private fun openItemSelection() {
        val intent = Intent(this, VerDocumentosDiretorioActivity::class.java)
        // The picker starts browsing at the root of external storage.
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, Environment.getExternalStorageDirectory().absolutePath)
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_MODE, VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE)
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("pdf"))
        startActivityForResult(intent, REQUEST_CODE_SELECTION)
    }

    override fun permissions(): Array<String> {
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun showFilenameDialog() {
        val rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        ConversionDirectoryNameDialog.newInstance(rootDir)
            .apply {
                // Conversion starts only when the dialog reports a File, so dismissing the dialog
                // converts nothing.
                resultListener = object : ResultListener<File> {
                    override fun onResult(input: File) {
                        doConvert(input)
                    }
                }
            }.show(supportFragmentManager, "")
    }

    private fun selectedFiles(): List<File> {
        // Returns the adapter's live list rather than a copy.
        return (recyclerView.adapter as ItemAdapter).itens
    }

    private fun doConvert(outputFile: File) {
        async {
            // The selected files are read when this block runs, so they reflect the list at that
            // moment.
            val intent = Intent(this, ConversionActivity::class.java)
            intent.putExtra(ConversionActivity.ARG_CONVERTER, PdfToImageConverter::class.java.name)
            // Wrapped in a new ArrayList, which is Serializable, so the extra holds a separate
            // list from the one the adapter keeps editing.
            intent.putExtra(ConversionActivity.ARG_SOURCE, ArrayList(selectedFiles()))
            intent.putExtra(ConversionActivity.ARG_TARGET, outputFile)
            startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        return if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView)
        val remove: View = itemView.findViewById(R.id.remove)
    }

    // itens is the one list behind the grid; selectedFiles reads it directly and onActivityResult
    // copies it before adding.
    inner class ItemAdapter(val itens: ArrayList<File>) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.convert_image_view_grid_item, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val file = itens[position]
            showPdfPreview(file, holder.imageView)
            holder.remove.setOnClickListener {
                try {
                    // Removes the first equal File rather than a position, so a file picked twice
                    // stays listed once after one tap; notifyDataSetChanged then rebinds every
                    // cell.
                    itens.remove(file)
                    notifyDataSetChanged()

                    val activity = holder.imageView.context as ConvertPdfToImageActivity
                    // Only removing the last file hides the button, and it is made invisible when
                    // the bounce-out animation stops.
                    if (itens.isEmpty()) {
                        activity.findViewById<View>(R.id.emptyMessage).visibility = View.VISIBLE
                        val convert = activity.findViewById<View>(R.id.convert)
                        ViewAnimator.animate(convert)
                            .bounceOut()
                            .duration(500)
                            .onStop {
                                convert.visibility = View.INVISIBLE
                            }
                            .start()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return itens.size
        }

    }

    // Any result other than RESULT_OK with data closes this screen while no file is listed;
    // cancelling a later "add" keeps the listed files.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Keeps earlier picks and appends new ones in order without filtering duplicates,
                // e.g. 2 listed plus 3 picked gives 5 items.
                val previousFiles = ArrayList((recyclerView.adapter as ItemAdapter).itens)
                previousFiles.addAll(data.getSerializableExtra(VerDocumentosDiretorioActivity.FILES) as ArrayList<File>)
                runOnUiThread {
                    // A fresh adapter over a copy replaces the old one instead of notifying it of
                    // changes.
                    recyclerView.adapter = ItemAdapter(ArrayList(previousFiles))
                    // The list is empty only when nothing was listed and the picker returned no
                    // files.
                    if (previousFiles.isEmpty()) {
                        emptyMessage.visibility = View.VISIBLE
                    } else {
                        emptyMessage.visibility = View.INVISIBLE

                        val convert = findViewById<View>(R.id.convert)
                        // The bounce-in runs on every successful pick, even when the button is
                        // already showing.
                        ViewAnimator.animate(convert)
                            .bounceIn()
                            .duration(500)
                            .onStart {
                                convert.visibility = View.VISIBLE
                            }
                            .start()
                    }
                }
            } else if (selectedFiles().isEmpty()) finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
