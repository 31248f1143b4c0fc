/*
 * Lets the user build a list of image files and send them to a conversion screen that writes one
 * PDF. Images arrive from a multi-select directory picker, from CameraActivity, or as a single
 * path in the FILE extra. Each result is merged into a new ItemAdapter, and that adapter's itens
 * list is the one shared state that selectedFiles reads and the remove buttons change. The empty
 * message and the convert button follow whether that list has entries. Convert first asks for a
 * target file in a dialog, then starts ConversionActivity with the converter class name, the list
 * and the target.
 */
package telsator.com.br.pdf

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import java.io.File
import telsator.com.br.pdf.converter.ImageToPdfConverter
import telsator.com.br.pdf.dialog.ConversionFilenameDialog
import telsator.com.br.pdf.extensions.async
import telsator.com.br.pdf.listener.ResultListener

class ConvertImageToPdfActivity : BaseActivity() {

    /**
     * The request codes tell the two returning screens apart in onActivityResult. A caller picks a
     * start mode with the MODE key, or passes an image path as a String under FILE.
     */
    companion object {
        val REQUEST_CODE_SELECTION = 1000
        val REQUEST_CODE_CAMERA = 1001

        val MODE = "MODE"

        val MODE_DEFAULT = "MODE_DEFAULT"
        val MODE_START_WITH_CAMERA = "MODE_START_WITH_CAMERA"

        val FILE = "FILE"
    }

    /**
     * Storage read and write permissions, returned to BaseActivity.
     */
    override fun permissions(): Array<String> {
        return arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_image_to_pdf)
        title = getString(R.string.convert_image_to_pdf)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val gridLayoutManager = GridLayoutManager(this, 2)
        recyclerView.layoutManager = gridLayoutManager
        // An empty adapter is set first, so selectedFiles and onActivityResult always find an
        // ItemAdapter to cast and copy, even before any image is chosen.
        recyclerView.adapter = ItemAdapter(arrayListOf())
        emptyMessage.visibility = View.VISIBLE
        convert.visibility = View.INVISIBLE

        add.setOnClickListener {
            openImageSelection()
        }

        convert.setOnClickListener {
            showFilenameDialog()
        }

        // A FILE extra wins over MODE: the screen opens listing just that file and starts neither
        // the picker nor the camera.
        if (intent.hasExtra(FILE)) {
            val file = File(intent.getStringExtra(FILE))
            recyclerView.adapter = ItemAdapter(arrayListOf(file))
            emptyMessage.visibility = View.INVISIBLE
            convert.visibility = View.VISIBLE
        } else {
            // A missing or unknown MODE starts nothing and leaves the empty message showing.
            when (intent.getStringExtra(MODE)) {
                MODE_DEFAULT -> {
                    openImageSelection()
                }
                MODE_START_WITH_CAMERA -> {
                    takePicture()
                }
            }
        }
    }

    /**
     * Opens the picker on the public Pictures directory, filtered to jpg, jpeg and png, allowing
     * several picks; the picks come back under REQUEST_CODE_SELECTION.
     */
    private fun openImageSelection() {
        val intent = Intent(this, VerDocumentosDiretorioActivity::class.java)
        intent.putExtra(
            VerDocumentosDiretorioActivity.ARG_DIRETORIO,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
        )
        intent.putExtra(
            VerDocumentosDiretorioActivity.ARG_MODE,
            VerDocumentosDiretorioActivity.MODE_SELECTION_MULTIPLE
        )
        intent.putExtra(
            VerDocumentosDiretorioActivity.ARG_EXTENSIONS,
            arrayListOf("jpg", "jpeg", "png")
        )
        startActivityForResult(intent, REQUEST_CODE_SELECTION)
    }

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    private val emptyMessage: View get() = findViewById(R.id.emptyMessage)

    private val convert: View get() = findViewById(R.id.convert)

    private val add: FloatingActionButton get() = findViewById(R.id.add)

    private val recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)

    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)

    /**
     * The dialog is given the public Documents directory, and the File it reports is passed to
     * doConvert; the fragment tag is empty.
     */
    private fun showFilenameDialog() {
        val dialog = ConversionFilenameDialog.newInstance(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS
            )
        )
        dialog.resultListener = object : ResultListener<File> {
            override fun onResult(result: File) {
                doConvert(result)
            }
        }
        dialog.show(supportFragmentManager, "")
    }

    /**
     * The cast holds because this class only ever sets ItemAdapter instances. The live list is
     * returned, not a copy.
     */
    private fun selectedFiles(): List<File> {
        return (recyclerView.adapter as ItemAdapter).itens
    }

    /**
     * The list is wrapped in a new ArrayList so a snapshot goes into the intent as a Serializable
     * extra.
     */
    private fun doConvert(outputFile: File) {
        async {
            val intent = Intent(this@ConvertImageToPdfActivity, ConversionActivity::class.java).apply {
                putExtra(ConversionActivity.ARG_CONVERTER, ImageToPdfConverter::class.java.name)
                putExtra(ConversionActivity.ARG_SOURCE, ArrayList(selectedFiles()))
                putExtra(ConversionActivity.ARG_TARGET, outputFile)
            }

            startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_conver_image_to_pdf, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only delegates to the superclass.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The camera menu item opens CameraActivity, adding to the images already listed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.camera -> {
                takePicture()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun takePicture() {
        startActivityForResult(Intent(this, CameraActivity::class.java), REQUEST_CODE_CAMERA)
    }

    /**
     * Both branches copy the current list, append the returned files and install a new adapter.
     * For example, with 2 images listed and 3 returned by the picker, the new adapter holds 5 in
     * that order.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Copied so the old adapter's list is left untouched and the new adapter owns its
                // own list.
                val files = ArrayList((recyclerView.adapter as ItemAdapter).itens)
                // The camera result carries its image as a File under CameraActivity.FILE.
                files.add(data.getSerializableExtra(CameraActivity.FILE) as File)
                runOnUiThread {
                    recyclerView.adapter = ItemAdapter(ArrayList(files))

                    // Here the list always holds at least the camera image, so only the else side
                    // runs.
                    if (files.isEmpty()) {
                        emptyMessage.visibility = View.VISIBLE
                    } else {
                        emptyMessage.visibility = View.INVISIBLE

                        // The button is made visible when the bounce-in starts, so it never
                        // flashes before the animation.
                        ViewAnimator.animate(convert).bounceIn().duration(500L)
                                .onStart { convert.visibility = View.VISIBLE }
                                .start()
                    }
                }
            } else if (selectedFiles().isEmpty()) {
                // Cancelling the camera, or returning no data, closes this screen while it lists
                // no image; images already chosen are kept.
                finish()
            }
        } else if (requestCode == REQUEST_CODE_SELECTION) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val files = ArrayList((recyclerView.adapter as ItemAdapter).itens)
                files.addAll(data.getSerializableExtra(VerDocumentosDiretorioActivity.FILES) as ArrayList<File>)
                runOnUiThread {
                    recyclerView.adapter = ItemAdapter(ArrayList(files))

                    // This can be empty only if the picker returned an empty list while nothing
                    // was listed yet.
                    if (files.isEmpty()) {
                        emptyMessage.visibility = View.VISIBLE
                    } else {
                        emptyMessage.visibility = View.INVISIBLE

                        ViewAnimator.animate(convert).bounceIn().duration(500L)
                            .onStart { convert.visibility = View.VISIBLE }
                            .start()
                    }
                }
            } else if (selectedFiles().isEmpty()) {
                // Cancelling the picker, or returning no data, closes this screen only while no
                // items were chosen.
                finish()
            }
        }
        // The superclass is called after handling, for every request code.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Holds the thumbnail and its remove button for one grid cell.
     */
    internal inner class ItemViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        val remove = itemView.findViewById<FloatingActionButton>(R.id.remove)
    }

    /**
     * itens is changed in place by the remove buttons, so the same list is what selectedFiles
     * later sends to conversion.
     */
    internal inner class ItemAdapter(val itens: ArrayList<File>) : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.convert_image_view_grid_item, parent, false)
            return ItemViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val file = itens[position]
            // The image is scaled down to fit inside 768 by 1024 with its aspect ratio kept, not
            // cropped.
            Picasso.with(holder.imageView.context)
                .load(file)
                .resize(768, 1024)
                .centerInside()
                .into(holder.imageView)

            // remove drops the first equal File, so if one file was added twice, one press removes
            // one copy. notifyDataSetChanged rebinds every cell.
            holder.remove.setOnClickListener {
                itens.remove(file)
                notifyDataSetChanged()
                // Assumes the item view was inflated with this activity as its context.
                val activity = holder.imageView.context as ConvertImageToPdfActivity
                // Removing the last image shows the empty message and bounces the convert button
                // out, hiding it when the animation stops. The screen stays open.
                if (itens.isEmpty()) {
                    activity.emptyMessage.visibility = View.VISIBLE

                    ViewAnimator.animate(activity.convert).bounceOut().duration(500L)
                            .onStop { activity.convert.visibility = View.INVISIBLE }
                            .start()
                }
            }
        }

        /**
         * The grid shows exactly the entries in itens.
         */
        override fun getItemCount(): Int {
            return itens.size
        }
    }
}
