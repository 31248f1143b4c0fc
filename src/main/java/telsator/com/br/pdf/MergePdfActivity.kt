/*
 * Lets the user collect PDF files into a two-column grid of previews and merge them into one
 * output file. The list starts with a file path passed in the launching intent, or else a
 * multi-select picker opens at once. The adapter's list is the shared state: picker results
 * replace the adapter with one holding the old and new files, each item's remove button edits the
 * list in place, and selectedFiles reads whichever adapter is current. The convert button shows
 * only while more than one file is listed. Tapping it asks for an output name, then doConvert
 * starts ConversionActivity with a PdfToMergeConverter.
 */
package telsator.com.br.pdf

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File

import telsator.com.br.pdf.converter.PdfToMergeConverter
import telsator.com.br.pdf.dialog.ConversionFilenameDialog
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.listener.ResultListener
import telsator.com.br.pdf.util.showPdfPreview

import kotlinx.android.synthetic.main.activity_merge_pdf.*
import kotlinx.android.synthetic.main.convert_image_view_grid_item.view.*

class MergePdfActivity: BaseActivity() {

    // FILE is the intent extra holding an initial file path, and REQUEST_CODE_SELECTION tags
    // results coming back from the picker.
    companion object {
        val FILE = "FILE"
        val REQUEST_CODE_SELECTION = 1000
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_merge_pdf)
        title = getString(R.string.merge_pdfs)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val gridLayoutManager = GridLayoutManager(this, 2)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = ItemAdapter(ArrayList<File>())
        emptyMessage.visibility = VISIBLE

        // Stays hidden until at least two files are listed, because a merge needs more than one
        // source.
        convert.visibility = INVISIBLE

        add.setOnClickListener {
            openItemSelection()
        }

        convert.setOnClickListener {
            showFilenameDialog()
        }

        // A passed path seeds the list with one file and skips the picker, so the convert button
        // stays hidden until more files are added through the add button.
        if (intent.hasExtra(FILE)) {
            recyclerView.adapter = ItemAdapter(arrayListOf(File(intent.getStringExtra(FILE))))
            emptyMessage.visibility = INVISIBLE
        }
        else {
            openItemSelection()
        }
    }

    private fun openItemSelection() {
        val selectionIntent = Intent(this, VerDocumentosDiretorioActivity::class.java)
        // The picker opens at the external storage root in multiple-selection mode and lists only
        // files with the pdf extension.
        selectionIntent.putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, Environment.getExternalStorageDirectory().absolutePath)
        selectionIntent.putExtra(VerDocumentosDiretorioActivity.ARG_MODE, VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE)
        selectionIntent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("pdf"))
        startActivityForResult(selectionIntent, REQUEST_CODE_SELECTION)
    }

    // Storage read and write permissions, since the picked files are on external storage and the
    // output goes to its public Documents directory.
    override fun permissions() = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun showFilenameDialog() {
        // The dialog builds the output File inside this directory and hands it back through
        // onResult, which starts the conversion.
        val targetDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        ConversionFilenameDialog
                .newInstance(targetDirectory)
                .also {
                    it.resultListener = object: ResultListener<File> {
                        override fun onResult(result: File) {
                            doConvert(result)
                        }
                    }
                }
                .show(supportFragmentManager, "")
    }

    // Casts whichever adapter is current, so it always reads the latest list, including removals
    // made by the item buttons.
    private fun selectedFiles() = (recyclerView.adapter as ItemAdapter).itens

    private fun doConvert(outputFile: File) {
        async(this) {
            val intent = Intent(this, ConversionActivity::class.java)
            // The converter is passed by class name, the sources as a Serializable ArrayList copy
            // of the current list, and the target as a Serializable File.
            intent.putExtra(ConversionActivity.ARG_CONVERTER, PdfToMergeConverter::class.java.name)
            intent.putExtra(ConversionActivity.ARG_SOURCE, ArrayList(selectedFiles()))
            intent.putExtra(ConversionActivity.ARG_TARGET, outputFile)
            startActivity(intent)
        }
    }

    // Any result other than OK, or null data, finishes the activity while no file is listed; listed
    // files are kept.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            REQUEST_CODE_SELECTION -> {
                if (resultCode == RESULT_OK && data != null) {
                    // Appends the picked files to a copy of the current list without removing
                    // duplicates. For example, one file from the intent plus two picked files
                    // gives three items, and the convert button appears.
                    val itens = ArrayList((recyclerView.adapter as ItemAdapter).itens)
                    itens.addAll(data.getSerializableExtra(VerDocumentosDiretorioActivity.FILES) as ArrayList<File>)
                    runOnUiThread {
                        recyclerView.adapter = ItemAdapter(ArrayList(itens))
                        // If nothing was listed and the picker returned an empty list, the empty
                        // message shows but the activity stays open.
                        if (itens.isEmpty()) {
                            emptyMessage.visibility = VISIBLE
                        } else {
                            emptyMessage.visibility = INVISIBLE
                            // Only shows the button here and never hides it; hiding is done by the
                            // remove handler.
                            if (itens.size > 1) {
                                showConvertButton()
                            }
                        }
                    }
                }
                else if (selectedFiles().isEmpty()) {
                    finish()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // Sets the button visible when the bounce starts, so it animates in from the hidden state.
    private fun showConvertButton() {
        ViewAnimator.animate(convert)
                .bounceIn()
                .duration(500)
                .onStart { convert.visibility = VISIBLE }
                .start()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        }
        else
            super.onOptionsItemSelected(item)
    }

    // itens is shared with the activity and mutated in place by the remove buttons.
    inner class ItemAdapter(val itens: ArrayList<File>): RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.convert_image_view_grid_item, parent, false))
        }

        override fun getItemCount() = itens.size

        /**
         * The remove listener is set again on every bind and captures the file bound at this
         * position.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val file = itens[position]

            showPdfPreview(file, holder.imageView)

            holder.remove.setOnClickListener {
                try {
                    // Removes the first entry equal to this File, so with duplicates only one copy
                    // goes. notifyDataSetChanged then rebinds every row.
                    itens.remove(file)
                    notifyDataSetChanged()
                    // Reaches the activity through the inflating context to update its views.
                    val parent = holder.imageView.context as MergePdfActivity
                    // The button hides below two items, as merging needs more than one file.
                    if (itens.isEmpty()) {
                        parent.emptyMessage.visibility = VISIBLE
                    }
                    // Going from two files to one bounces the button out, and onStop hides it once
                    // the animation ends.
                    if (itens.size < 2) {
                        ViewAnimator.animate(parent.convert)
                                .bounceOut()
                                .duration(500)
                                .onStop { parent.convert.visibility = View.INVISIBLE }
                                .start()
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
    }

    // Caches the preview image and the remove button from the grid item layout.
    inner class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val imageView: ImageView = itemView.imageView
        val remove: FloatingActionButton = itemView.remove
    }
}
