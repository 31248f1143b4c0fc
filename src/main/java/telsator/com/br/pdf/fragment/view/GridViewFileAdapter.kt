/*
 * Adapts a list of files to grid cells, choosing an icon by file kind and showing a shortened name
 * under it. getView reuses recycled cells, so each branch sets the icon and the cell's visibility
 * again for the current file.
 */
package telsator.com.br.pdf.fragment.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import telsator.com.br.pdf.R
import telsator.com.br.pdf.extensions.abbreviateName
import telsator.com.br.pdf.extensions.isPdf

class GridViewFileAdapter(context: Context, objects: List<File>)
    : ArrayAdapter<File>(context, R.layout.fragment_grid_file_browser_item, objects) {

    private val inflater = LayoutInflater.from(context)

    /**
     * Builds a new list from the adapter's current items, so later changes to the adapter do not
     * alter the returned list.
     */
    fun getCopyOfData(): List<File> {
        val list = ArrayList<File>(count)
        for (i in 0 until count) {
            list.add(getItem(i))
        }
        return list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val file = getItem(position) as File
        var view = convertView

        // Inflates only when no recycled view is passed in. A recycled view is reused, and its
        // image and visibility are set again below.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_grid_file_browser_item, null)
        }

        val imageView = view!!.findViewById<ImageView>(R.id.imageView3)
        view.visibility = View.VISIBLE
        if (file.isFile) {
            if (file.isPdf()) {
                imageView.setImageResource(R.drawable.web_icon)
            } else {
                // Non-PDF files get no icon, and clearing it keeps a recycled cell from showing
                // the previous item's image.
                imageView.setImageDrawable(null)
            }
        } else if (file.isDirectory) {
            imageView.setImageResource(R.drawable.ic_folder)
        } else {
            // Paths that are neither a file nor a directory, such as one that no longer exists,
            // leave an invisible cell that still holds its grid slot.
            view.visibility = View.INVISIBLE
        }

        val textView: TextView = view.findViewById<TextView>(R.id.textView3)
        textView.text = file.abbreviateName(30)

        return view
    }
}
