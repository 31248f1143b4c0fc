/*
 * Lets the user pick text files, lists them in a two-column grid and hands them to a conversion
 * screen that writes one output file. onCreate starts with an empty list, a visible empty message
 * and a hidden convert button, then opens the file picker at once. onActivityResult appends the
 * picked files by installing a new ItemAdapter, while each grid item's remove button shrinks that
 * adapter's list in place. The current adapter's list is the one store of selected files, read
 * back through selectedFiles(). The convert button asks for a target file and then starts
 * ConversionActivity with the text converter, a copy of the list and that target.
 */
package telsator.com.br.pdf

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.app.Activity
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File

import telsator.com.br.pdf.converter.TextToPdfConverter
import telsator.com.br.pdf.dialog.ConversionDirectoryNameDialog
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.listener.ResultListener

/**
 * Text to PDF Activity.
 */
class ConvertTextToPdfActivity : BaseActivity() {

    /**
     * Item view holder for elements in the grid.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val remove: FloatingActionButton = itemView.findViewById(R.id.remove)
    }

    /**
     * Item adapter.
     */
    inner class ItemAdapter(val itens: ArrayList<File>) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.convert_image_view_grid_item, parent, false)

            return ItemViewHolder(view)
        }

        /**
         * Every item shows the same text icon, whatever the file. The listener holds the File, not
         * the position, so remove() drops the first equal entry. If one file was picked twice, a
         * click takes out only one copy. notifyDataSetChanged() then rebinds the whole grid.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val file = itens[position]
            holder.imageView.setImageResource(R.drawable.ic_txt)
            holder.remove.setOnClickListener {
                itens.remove(file)
                notifyDataSetChanged()

                // Only when the view's context is this activity itself are the empty message and
                // convert button updated; otherwise the item is still removed and the screen is
                // left as it was.
                if (holder.imageView.context !is ConvertTextToPdfActivity) {
                    return@setOnClickListener
                }
                if (holder.imageView.context !is Activity) {
                    return@setOnClickListener
                }

                val activity = holder.imageView.context as Activity

                // Removing the last item brings back the empty message and bounces the convert
                // button out. The button is hidden only when the 500 ms animation stops.
                if (itens.isEmpty()) {
                    activity.findViewById<View>(R.id.emptyMessage).visibility = View.VISIBLE
                    val convertButton = activity.findViewById<View>(R.id.convert)
                    ViewAnimator
                        .animate(convertButton)
                        .bounceOut()
                        .duration(500)
                        .onStop {
                            convertButton.visibility = View.INVISIBLE
                        }
                        .start()
                }
            }
        }

        override fun getItemCount(): Int = itens.size
    }

    /**
     * The setup order matters: an empty adapter must exist before openItemSelection(), because
     * onActivityResult and selectedFiles() cast recyclerView.adapter to ItemAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_text_to_pdf)
        title = getString(R.string.convert_text_to_pdf)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val layoutManager =
            GridLayoutManager(this, 2)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = ItemAdapter(arrayListOf())

        findViewById<RelativeLayout>(R.id.emptyMessage).visibility =
            View.VISIBLE
        findViewById<FloatingActionButton>(R.id.convert).visibility =
            View.INVISIBLE

        findViewById<FloatingActionButton>(R.id.add).setOnClickListener {
            openItemSelection()
        }

        findViewById<FloatingActionButton>(R.id.convert).setOnClickListener {
            showFilenameDialog()
        }

        openItemSelection()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow acts like the back key; every other item goes to the default
        // handling.
        return if (item != null && item.itemId == android.R.id.home) {
            onBackPressed()
            true

        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the item selection activity.
     */
    private fun openItemSelection() {
        // The picker starts at the external storage root, allows several picks and shows only
        // files with the "txt" extension. Its answer returns to onActivityResult under
        // REQUEST_CODE_SELECTION.
        val intent = Intent(this, VerDocumentosDiretorioActivity::class.java)
        intent.putExtra(
            VerDocumentosDiretorioActivity.ARG_DIRETORIO,
            Environment.getExternalStorageDirectory().absolutePath
        )
        intent.putExtra(
            VerDocumentosDiretorioActivity.ARG_MODE,
            VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE
        )
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("txt"))
        startActivityForResult(intent, REQUEST_CODE_SELECTION)
    }

    /**
     * Asks for read and write access to external storage, where the picker browses and where the
     * save dialog points by default.
     */
    override fun permissions(): Array<String> {
        return arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Shows a dialog asking for the save directory and filename.
     */
    private fun showFilenameDialog() {
        // The dialog opens on the public Documents directory. Only when it reports a chosen file
        // does doConvert run with it.
        val dialog =
            ConversionDirectoryNameDialog.newInstance(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS
                )
            )
        dialog.resultListener = object : ResultListener<File> {
            override fun onResult(value: File) {
                doConvert(value)
            }
        }
        dialog.show(supportFragmentManager, "")
    }

    /**
     * Returns the list of selected files.
     *
     * @return list of selected files
     */
    private fun selectedFiles(): List<File> {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // Returns the adapter's own list, not a copy, so it reflects every removal made from the
        // grid.
        return (recyclerView.adapter as ItemAdapter).itens
    }

    /**
     * Starts the text to PDF conversion.
     *
     * @param outputFile output file
     */
    private fun doConvert(outputFile: File) {
        async(this) {
            val intent = Intent(this, ConversionActivity::class.java)
            intent.putExtra(
                ConversionActivity.ARG_CONVERTER, TextToPdfConverter::class.java.name
            )
            // The list is copied into a new ArrayList so the extra is a serializable snapshot.
            // Later removals in the grid do not change the files sent.
            intent.putExtra(ConversionActivity.ARG_SOURCE, ArrayList(selectedFiles()))
            intent.putExtra(
                ConversionActivity.ARG_TARGET, outputFile
            )
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                val itemAdapter = recyclerView.adapter as ItemAdapter
                // Existing items are copied and the returned files appended without filtering
                // duplicates. For example, 2 listed files plus 3 picked give a new adapter with 5
                // items.
                val itens = ArrayList(itemAdapter.itens)
                val files = data.getSerializableExtra(
                    VerDocumentosDiretorioActivity.FILES
                ) as ArrayList<File>
                itens.addAll(files)

                runOnUiThread {
                    // A fresh adapter replaces the old one instead of notifying it, and it gets
                    // its own copy of the merged list.
                    recyclerView.adapter = ItemAdapter(ArrayList(itens))

                    // An empty merged list (nothing listed and nothing picked) keeps the empty
                    // message and leaves the convert button hidden.
                    if (itens.isEmpty()) {
                        findViewById<RelativeLayout>(R.id.emptyMessage).visibility =
                            View.VISIBLE
                        return@runOnUiThread
                    }

                    findViewById<RelativeLayout>(R.id.emptyMessage).visibility =
                        View.INVISIBLE
                    val convertButton = findViewById<View>(R.id.convert)
                    ViewAnimator
                        .animate(convertButton)
                        .bounceIn()
                        .duration(500)
                        .onStart {
                            // The button becomes visible as the bounce-in starts, so the animation
                            // can be seen.
                            convertButton.visibility = View.VISIBLE
                        }
                        .start()
                }

            } else if (selectedFiles().isEmpty()) {
                // A cancelled selection, or one with no data, closes this screen while no file is
                // listed; listed files are kept.
                finish()
            }
        }

        // The superclass receives every result, this request code included.
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Marks results that come from the file picker; onActivityResult ignores any other code.
         */
        val REQUEST_CODE_SELECTION =
            1000
    }
}
