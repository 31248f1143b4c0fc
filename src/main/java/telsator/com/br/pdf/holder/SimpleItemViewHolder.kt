/*
 * Caches the card, icon, name label and menu button of a row once at construction, like
 * ItemViewHolder but without the check view.
 */
package telsator.com.br.pdf.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import telsator.com.br.pdf.R

class SimpleItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cardView: CardView = itemView.findViewById<CardView>(R.id.cardView)
    val imageView: ImageView = itemView.findViewById<ImageView>(R.id.imageView3)
    val fileName: TextView = itemView.findViewById<TextView>(R.id.fileName)
    val viewContextMenuButton: View = itemView.findViewById(R.id.more)
}
