/*
 * Collects PDF files into a two-column grid and hands them to a conversion screen. On creation it
 * either lists the single path passed under FILE or opens the document picker at once, in
 * multi-selection mode limited to pdf. Picks come back through onActivityResult, which appends
 * them to the current list and installs a new adapter. The ItemAdapter's list is the selection
 * itself: selectedFiles reads it and the remove buttons change it in place. The convert button
 * stays hidden until files are listed, and tapping it asks for an output File before starting
 * ConversionActivity.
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
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import telsator.com.br.pdf.converter.PdfToTextConverter
import telsator.com.br.pdf.dialog.ConversionDirectoryNameDialog
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.listener.ResultListener
import telsator.com.br.pdf.util.showPdfPreview
import kotlinx.android.synthetic.main.activity_convert_pdf_to_text.*

class ConvertPdfToTextActivity : BaseActivity() {

    companion object {
        /**
         * Ties the picker launched by openImageSelection to the branch in onActivityResult; other
         * request codes go straight to super.
         */
        val REQUEST_CODE_SELECTION = 1000

        /**
         * Extra key holding a path string; when present, onCreate lists just that file and does
         * not open the picker.
         */
        val FILE = "FILE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_pdf_to_text)
        title = getString(R.string.convert_pdf_to_text)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val manager = GridLayoutManager(this, 2)
        recyclerView.layoutManager = manager
        // An empty adapter is installed first so the ItemAdapter casts in selectedFiles and
        // onActivityResult hold before anything is picked.
        recyclerView.adapter = ItemAdapter(arrayListOf())
        emptyMessage.visibility = View.VISIBLE
        // INVISIBLE keeps the button's layout space while hiding it until at least one file is
        // listed.
        convert.visibility = View.INVISIBLE
        add.setOnClickListener {
            openImageSelection()
        }
        convert.setOnClickListener {
            showFilenameDialog()
        }
        if (intent.hasExtra(FILE)) {
            recyclerView.adapter = ItemAdapter(arrayListOf(File(intent.getStringExtra(FILE))))
            emptyMessage.visibility = View.INVISIBLE
            showConvertButton()
        } else {
            openImageSelection()
        }
    }

    // Visibility is switched on in onStart, so the button appears only once the bounce begins.
    private fun showConvertButton() {
        val view = findViewById<View>(R.id.convert)
        ViewAnimator.animate(view)
            .bounceIn()
            .duration(500L)
            .onStart {
                view.visibility = View.VISIBLE
            }
            .start()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item fails this check and falls through to super.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Starts browsing at the external storage root, allows several picks, and shows only the pdf
    // extension.
    private fun openImageSelection() {
        val intent = Intent(this, VerDocumentosDiretorioActivity::class.java)
        intent.putExtra(
            VerDocumentosDiretorioActivity.ARG_DIRETORIO,
            Environment.getExternalStorageDirectory().absolutePath
        )
        intent.putExtra(
            VerDocumentosDiretorioActivity.ARG_MODE,
            VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE
        )
        intent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, arrayListOf("pdf"))
        startActivityForResult(intent, REQUEST_CODE_SELECTION)
    }

    // Both read and write are declared, since sources come from external storage and the default
    // output folder is the public Documents directory.
    override fun permissions(): Array<String> {
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun showFilenameDialog() {
        val outputDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        // Conversion starts only from this listener, once the dialog reports a target File.
        val dialog = ConversionDirectoryNameDialog.newInstance(outputDirectoryPath)
        dialog.resultListener =
            object : ResultListener<File> {
                override fun onResult(result: File) {
                    doConvert(result)
                }
            }
        dialog.show(supportFragmentManager, "")
    }

    private fun selectedFiles(): List<File> {
        // The cast holds because every adapter this class assigns is an ItemAdapter; this is the
        // live list, not a copy.
        return (recyclerView.adapter as ItemAdapter).itens
    }

    private fun doConvert(outputFile: File) {
        async {
            val intent = Intent(this@ConvertPdfToTextActivity, ConversionActivity::class.java)
            intent.putExtra(ConversionActivity.ARG_CONVERTER, PdfToTextConverter::class.java.name)
            // The list is copied into an ArrayList so it can travel as a Serializable extra, and
            // later removals in the grid do not touch it.
            intent.putExtra(ConversionActivity.ARG_SOURCE, ArrayList<File>(selectedFiles()))
            intent.putExtra(ConversionActivity.ARG_TARGET, outputFile)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Existing entries are kept and new picks appended, for example 2 listed plus 3
                // picked gives 5. Duplicates are not filtered out.
                val previousFiles = ArrayList<File>((recyclerView.adapter as ItemAdapter).itens)
                previousFiles.addAll(data.getSerializableExtra(VerDocumentosDiretorioActivity.FILES) as ArrayList<File>)
                runOnUiThread {
                    recyclerView.adapter = ItemAdapter(ArrayList(previousFiles))
                    // Empty only when nothing was listed before and the picker returned an empty
                    // list.
                    if (previousFiles.isEmpty()) {
                        emptyMessage.visibility = View.VISIBLE
                    } else {
                        emptyMessage.visibility = View.INVISIBLE
                        val view = findViewById<View>(R.id.convert)
                        ViewAnimator.animate(view)
                            .bounceIn()
                            .duration(500L)
                            .onStart {
                                view.visibility = View.VISIBLE
                            }
                            .start()
                    }
                }
            } else if (selectedFiles().isEmpty()) {
                // Any result other than OK with data closes this screen while no file is listed;
                // files listed from an earlier pick are kept.
                finish()
            }
        }
        // Runs for every request code, after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val remove: FloatingActionButton = itemView.findViewById(R.id.remove)
    }

    // itens is the shared selection, read by selectedFiles and replaced wholesale by
    // onActivityResult.
    inner class ItemAdapter(val itens: ArrayList<File>) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.convert_image_view_grid_item, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val file = itens[position]
            showPdfPreview(file, holder.imageView)
            holder.remove.setOnClickListener {
                // Removes the first entry equal to the File bound here, not the one at a position,
                // so with duplicates listed an earlier copy is the one removed.
                itens.remove(file)
                notifyDataSetChanged()
                // Reaches the activity through the view's context in order to update views outside
                // the grid.
                val convertScreen = holder.imageView.context as ConvertPdfToTextActivity
                // Only the emptying case is handled here; the button is shown again by the next
                // pick in onActivityResult.
                if (itens.isEmpty()) {
                    convertScreen.findViewById<View>(R.id.emptyMessage).visibility = View.VISIBLE
                    val view = convertScreen.findViewById<View>(R.id.convert)
                    ViewAnimator.animate(view)
                        .bounceOut()
                        .duration(500L)
                        .onStop {
                            view.visibility = View.INVISIBLE
                        }
                        .start()
                }
            }
        }

        override fun getItemCount(): Int {
            return itens.size
        }
    }
}
