/*
 * Serves files by their absolute paths so that intent handling can be fed content URIs;
 * Robolectric.setupContentProvider must register it under AUTHORITY first.
 */
package telsator.com.br.pdf

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

/**
 * Another app's provider, as a file manager or mail app hands files out: content://AUTHORITY/<absolute path>,
 * answering the display name (the file's, or a "name" query parameter), the file path and the content.
 */
class LocalFilesProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "files.host"
        fun uriFor(file: File): Uri = Uri.parse("content://$AUTHORITY${file.absolutePath}")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA)).apply {
            // uri.path leaves out the query, so a name parameter changes only the display name,
            // never the file that is read.
            addRow(arrayOf(uri.getQueryParameter("name") ?: File(uri.path!!).name, uri.path))
        }

    /**
     * Always opened read-only, whatever mode is asked.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
