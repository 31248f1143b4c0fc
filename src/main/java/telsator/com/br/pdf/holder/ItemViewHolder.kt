/*
 * Looks up each child view of a file row once when the holder is created, so binding reads these
 * fields instead of searching the view tree on every bind.
 */
package telsator.com.br.pdf.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import telsator.com.br.pdf.R

class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cardView: CardView = itemView.findViewById<CardView>(R.id.cardView)
    val imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView3)
    val fileName: TextView = itemView.findViewById<TextView>(R.id.fileName)
    /**
     * Unlike SimpleItemViewHolder, this holder needs a view with id check in the row layout.
     */
    val checkView: View = itemView.findViewById<View>(R.id.check)
    val viewContextMenuButton: View = itemView.findViewById(R.id.more)
}
