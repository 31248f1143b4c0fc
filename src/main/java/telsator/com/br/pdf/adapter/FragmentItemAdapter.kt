/*
 * Fills a grid cell for each file in a list, with an icon chosen from the file's extension, a
 * preview for PDFs and images, and the name passed through abbreviateName(25). The menu button
 * does not open a menu of its own. It writes the cell's position as a string into the
 * RecyclerView's tag and then opens the activity's context menu, which must read that tag. Tapping
 * a PDF opens ViewPdfActivity. Directories show only their icon and name and react to no tap.
 */
package telsator.com.br.pdf.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import telsator.com.br.pdf.R
import telsator.com.br.pdf.ViewPdfActivity
import telsator.com.br.pdf.extensions.abbreviateName
import telsator.com.br.pdf.extensions.iconResourceForExtension
import telsator.com.br.pdf.extensions.isImage
import telsator.com.br.pdf.extensions.isPdf
import telsator.com.br.pdf.holder.SimpleItemViewHolder
import telsator.com.br.pdf.util.showImagePreview
import telsator.com.br.pdf.util.showPdfPreview

/**
 * itens is read by index during binding and by size in getItemCount, so changes to it show only
 * after a notify call. recyclerView is used only to carry the tag.
 */
class FragmentItemAdapter(val itens: ArrayList<File>, val activity: Activity, val recyclerView: RecyclerView) : RecyclerView.Adapter<SimpleItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleItemViewHolder {
        val layoutView = LayoutInflater.from(parent.context).inflate(R.layout.fragment_simple_grid_file_browser_item, parent, false)
        return SimpleItemViewHolder(layoutView)
    }

    override fun onBindViewHolder(holder: SimpleItemViewHolder, position: Int) {
        val item = itens[position]
        holder.viewContextMenuButton.setOnClickListener { v ->
            // The context menu reads the clicked position from the RecyclerView tag
            recyclerView.tag = position.toString()
            activity.openContextMenu(v)
        }
        // The extension icon is set first so every cell has an image before any preview is
        // requested.
        holder.imageView.setImageResource(item.iconResourceForExtension())
        // Clears any click action left over from a recycled view
        holder.imageView.setOnClickListener(null)
        // Directories skip both the click setup and the preview, so their image keeps the null
        // listener.
        if (item.isFile) {
            setupFileActions(holder, position, item)
            if (item.isPdf()) {
                showPdfPreview(item, holder.imageView)
            } else if (item.isImage()) {
                showImagePreview(item, holder.imageView)
            }
        }
        holder.fileName.text = item.abbreviateName(25)
    }

    private fun setupFileActions(
         holder: SimpleItemViewHolder,
         position: Int,
         item: File
    ) {
        // Files that are not PDFs get a listener that does nothing, so images are previewed but
        // never opened.
        holder.imageView.setOnClickListener {
            if (item.isPdf()) {
                openPdf(holder.imageView.context, item)
            }
        }
    }

    override fun getItemCount(): Int {
        return itens.size
    }

    private fun openPdf(context: Context, file: File) {
        // Only the absolute path string is passed, under ViewPdfActivity.ARG_PATH.
        context.startActivity(Intent(context, ViewPdfActivity::class.java)
            .putExtra(ViewPdfActivity.ARG_PATH, file.absolutePath))
    }
}
