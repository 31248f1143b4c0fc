/*
 * Extension helpers that toggle visibility; hide uses INVISIBLE, so the view keeps its layout
 * space.
 */
package telsator.com.br.pdf.extensions

import android.view.View

fun View.hide() {
    this.visibility = View.INVISIBLE
}

fun View.show() {
    this.visibility = View.VISIBLE
}
