/*
 * Callbacks through which a converter reports its start, progress steps and result intent.
 */
package telsator.com.br.pdf.converter

import android.content.Intent

interface ConversionListener {

    fun onStart()
    fun onStep(progress: Int, description: String)
    fun onComplete(intent: Intent)
 }
