/*
 * Bundles what one conversion option shows and does: a label, three drawable resource ids and the
 * click listener, all fixed at construction.
 */
package telsator.com.br.pdf.dto

import android.view.View

class ConversionItemBlock(val nome: String,
                          val leftDrawableResource: Int,
                          val rightDrawableResource: Int,
                          val arrowDrawableResource: Int,
                          val onClickListener: View.OnClickListener)
