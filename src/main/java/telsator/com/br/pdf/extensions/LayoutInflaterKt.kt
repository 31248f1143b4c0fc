package telsator.com.br.pdf.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Performs the inflate of the layout passed as param.
 * @param resource Resource to be inflated.
 * @param parent View parent.
 * @return Inflated view.
 */
fun LayoutInflater.inflate(resource:Int, parent: ViewGroup): View {
    // Inflates with the parent's context; false leaves attaching to the caller while still
    // applying the parent's layout params.
    return LayoutInflater.from(parent.context).inflate(resource, parent, false)
}
