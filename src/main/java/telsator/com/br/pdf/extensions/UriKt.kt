package telsator.com.br.pdf.extensions

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.util.UUID

/**
 * Gets the file path stored for this uri in the content resolver.
 * @return File path, or null if it can't be resolved.
 */
fun Uri.getRealPath(context: Context): String? {
    var cursor: Cursor? = null
    try {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        cursor = context.contentResolver.query(this, proj, null, null, null)
        // A null cursor makes !! throw, and the catch turns that, a missing column or an empty
        // cursor into null.
        val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        return cursor.getString(column_index)
    } catch (e: Exception) {
        return null
    } finally {
        // Closed on every path, including failures.
        cursor?.close()
    }
}

/**
 * Gets the display name of this uri, falling back to the last path segment.
 * @return File name, or a random identifier if it can't be resolved.
 */
fun Uri.fileName(context: Activity): String? {
    return try {
        var result: String? = null
        // Only content URIs are queried for a display name; other schemes go straight to the path.
        if (this.getScheme().equals("content")) {
            val cursor = context.contentResolver.query(this, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } finally {
                cursor!!.close()
            }
        }
        if (result == null) {
            // Falls back to the last path segment; a null path throws and ends in the random
            // identifier.
            result = this.getPath()!!
            val cut = result.lastIndexOf('/')
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        result
    } catch (e: Exception) {
        // Any failure returns a random UUID, so repeated calls give different names.
        UUID.randomUUID().toString()
    }

}
