/*
 * Shows a directory's files as a grid and supports picking several of them. Selection state lives
 * in selectedItems, keyed by position in itens. toggleSelection and clearSelections change it and
 * ask for a rebind, and binding draws the check mark from it. Taps act only when the view's
 * context is VerDocumentosDiretorioActivity. Its modeSelection() and actionModeActive() decide
 * whether a tap toggles selection, does nothing, or opens the item. Folders open a new
 * VerDocumentosDiretorioActivity that inherits the extensions and mode extras. Files open in a
 * viewer chosen by extension, and zips are handed to another app. Because keys are positions, a
 * selection refers to whatever file sits at that index.
 */
package telsator.com.br.pdf.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import telsator.com.br.pdf.BaseActivity
import telsator.com.br.pdf.R
import telsator.com.br.pdf.VerDocumentosDiretorioActivity
import telsator.com.br.pdf.ViewImageActivity
import telsator.com.br.pdf.ViewPdfActivity
import telsator.com.br.pdf.ViewTxtActivity
import telsator.com.br.pdf.extensions.abbreviateName
import telsator.com.br.pdf.extensions.getSelectedItems
import telsator.com.br.pdf.extensions.has
import telsator.com.br.pdf.extensions.hide
import telsator.com.br.pdf.extensions.iconResourceForExtension
import telsator.com.br.pdf.extensions.isImage
import telsator.com.br.pdf.extensions.isPdf
import telsator.com.br.pdf.extensions.isTxt
import telsator.com.br.pdf.extensions.isZip
import telsator.com.br.pdf.extensions.show
import telsator.com.br.pdf.extensions.toogle
import telsator.com.br.pdf.holder.ItemViewHolder
import telsator.com.br.pdf.listener.ActionListener
import telsator.com.br.pdf.util.showImagePreview
import telsator.com.br.pdf.util.showPdfPreview

/**
 * When showContextMenu is true, contextMenuListener must be non-null, or tapping the menu button
 * throws NullPointerException. recyclerView is used only to carry the tapped position in its tag.
 */
class ItemAdapter(val itens: ArrayList<File>, val showContextMenu: Boolean, val showCreateFolderMenu: Boolean, val contextMenuListener: ActionListener<View>?, val recyclerView: RecyclerView) : RecyclerView.Adapter<ItemViewHolder>() {

     var selectedItems: SparseBooleanArray = SparseBooleanArray()

    fun toggleSelection(pos: Int) {
        selectedItems.toogle(pos)
        // notifyItemChanged rebinds just this cell, and onBindViewHolder then shows or hides its
        // check mark from the new state.
        notifyItemChanged(pos)
    }

    fun clearSelections() {
        selectedItems.clear()
        // A full refresh is used because any cell may have been checked.
        notifyDataSetChanged()
    }

    fun getSelectedItemCount(): Int {
        return selectedItems.size()
    }

    fun getSelectedItems(): List<Int> {
        return selectedItems.getSelectedItems()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val layoutView = LayoutInflater.from(parent.context).inflate(R.layout.fragment_grid_file_browser_item, parent, false)
        return ItemViewHolder(layoutView)
    }

    /**
     * Redraws one holder's check mark at once, but only inside VerDocumentosDiretorioActivity with
     * both action mode and selection mode on. Otherwise it leaves the mark unchanged.
     */
    private fun  doCheck(holder: ItemViewHolder,  position: Int) {
        val context = holder.imageView.context
        if (context !is VerDocumentosDiretorioActivity) return
        if (!context.actionModeActive()) return
        if (!context.modeSelection()) return
        if (selectedItems.has(position)) {
            holder.checkView.show()
        } else {
            holder.checkView.hide()
        }
    }
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = itens[position]
        holder.imageView.setImageResource(item.iconResourceForExtension())
        // The mark comes from selectedItems in every mode, so a rebind always matches the stored
        // selection.
        if (selectedItems.has(position)) {
            holder.checkView.show()
        } else {
            holder.checkView.hide()
        }
        if (showContextMenu) {
            holder.viewContextMenuButton.setOnClickListener {
                // The position is the one captured when this holder was bound, stored as a string
                // for the listener to read back.
                recyclerView.tag = position.toString()
                if (contextMenuListener == null) {
                    throw NullPointerException()
                }
                contextMenuListener.handle(holder.viewContextMenuButton)
            }
        } else {
            holder.viewContextMenuButton.hide()
        }
        // Clears any click action left over from a recycled view
        holder.imageView.setOnClickListener {  }
        // A directory for which isZip() is true matches neither branch and keeps the empty
        // listener.
        if (item.isDirectory && !item.isZip()) {
            setupActionsForDirectory(holder, position, item)
        } else if (item.isFile) {
            setupFileActions(holder, position, item)
            if (item.isPdf()) {
                // web_icon replaces the extension icon as the image shown before the PDF preview
                // is applied.
                holder.imageView.setImageResource(R.drawable.web_icon)
                showPdfPreview(item, holder.imageView)
            } else if (item.isImage()) {
                showImagePreview(item, holder.imageView)
            }
        }
        holder.fileName.text = item.abbreviateName(25)
    }

    private fun setupFileActions(holder: ItemViewHolder, position: Int, item: File) {
        holder.imageView.setOnClickListener{
            val context = holder.imageView.context
            if (context !is VerDocumentosDiretorioActivity) return@setOnClickListener
            // In selection mode a tap only toggles. toggleSelection schedules a rebind, and
            // doCheck updates the visible holder straight away.
            if (context.modeSelection()) {
                toggleSelection(position)
                doCheck(holder, position)
                return@setOnClickListener
            }
            doCheck(holder, position)
            // With action mode on but selection mode off, taps open nothing.
            if (context.actionModeActive()) return@setOnClickListener
            if (item.isPdf()) {
                openPdf(context, item)
            } else if (item.isTxt()) {
                openTxt(context, item)
            } else if (item.isImage()) {
                openImage(context, item)
            } else if (item.isZip()) {
                openZip(context, item)
            }

        }
    }

    private fun setupActionsForDirectory(holder: ItemViewHolder, position: Int, item: File) {
        holder.imageView.setOnClickListener{
            val context = holder.imageView.context
            if (context !is VerDocumentosDiretorioActivity) return@setOnClickListener
            // Action mode blocks going into folders, while selection mode alone does not.
            if (context.actionModeActive()) return@setOnClickListener
            doCheck(holder, position)
            val intent = Intent(holder.imageView.context, VerDocumentosDiretorioActivity::class.java)
                .putExtra(VerDocumentosDiretorioActivity.ARG_DIRETORIO, item.absolutePath)
                // Copying these extras lets the child screen use the same extensions and mode as
                // this one.
                if (context.intent.hasExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS)) {
                    intent.putExtra(VerDocumentosDiretorioActivity.ARG_EXTENSIONS, context.intent.getSerializableExtra(
                        VerDocumentosDiretorioActivity.ARG_EXTENSIONS))
                }
                if (context.intent.hasExtra(VerDocumentosDiretorioActivity.ARG_MODE)) {
                    intent.putExtra(VerDocumentosDiretorioActivity.ARG_MODE, context.intent.getStringExtra(
                        VerDocumentosDiretorioActivity.ARG_MODE))
                }
            // In selection mode the child is started for a result with REQUEST_CODE_SELECTION, so
            // this activity can receive what was picked there.
            if (context.modeSelection()) {
                context.startActivityForResult(intent, VerDocumentosDiretorioActivity.REQUEST_CODE_SELECTION)
            } else {
                holder.imageView.context.startActivity(intent)
            }
        }

    }

    override fun getItemCount(): Int {
        return itens.size
    }

    private fun openImage(context: Activity, item: File) {
        // This viewer gets the File itself as a Serializable extra under FILE, while the others
        // get a path string.
        context.startActivity(Intent(context, ViewImageActivity::class.java).putExtra(ViewImageActivity.FILE, item))
    }

    private fun openTxt(context: Activity, item: File) {
        context.startActivity(Intent(context, ViewTxtActivity::class.java).putExtra(ViewPdfActivity.ARG_PATH, item.absolutePath))
    }

    private fun openPdf(context: BaseActivity, file: File) {

        context.startActivity(Intent(context, ViewPdfActivity::class.java)
            .putExtra(ViewPdfActivity.ARG_PATH, file.absolutePath))

    }

    private fun openZip(context: Activity, file: File) {
        // There is no zip viewer here, so the file is handed to another app, as share does.
        val uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file)
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
