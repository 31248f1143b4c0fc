package telsator.com.br.pdf.extensions

import android.util.SparseBooleanArray

/**
 * Checks if the SparseBooleanArray contains the given key.
 * @param key Key to find.
 * @return True if contains, otherwise false.
 */
fun SparseBooleanArray.has(key: Int): Boolean {
    // Missing keys read as false, so a key stored as false also counts as absent.
    return this.get(key, false)
}

/**
 * Toogle a boolean value inside the SparseBooleanArray.
 * @param key Key of the desired value.
 */
fun SparseBooleanArray.toogle(key: Int) {
    if (has(key)) {
        // Deleting instead of storing false keeps getSelectedItems limited to toggled-on keys.
        delete(key)
    } else {
        put(key, true)
    }
}

/**
 * Gets the currently stored items in the SparseBooleanArray.
 * @return List containing all Int values.
 */
fun SparseBooleanArray.getSelectedItems(): List<Int> {
    val list = ArrayList<Int>(size())
    // An empty array gives the range 0..-1, which runs no iterations.
    for (index in 0..(size() - 1)) {
        list.add(keyAt(index))
    }
    return list
}
