/*
 * Common contract for converters that read their input from an intent and report through a
 * ConversionListener.
 */
package telsator.com.br.pdf.converter

import android.app.Activity
import android.content.Intent
import telsator.com.br.pdf.extensions.async

interface Converter {

    fun convert(context: Activity, intent: Intent, conversionListener: ConversionListener) {
        async {



        }
    }
}
