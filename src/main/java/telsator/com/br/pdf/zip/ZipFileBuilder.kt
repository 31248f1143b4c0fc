/*
 * Gathers files into an ordered map from entry name to file, then streams each one into a single
 * zip and reports success or failure to a listener.
 */
package telsator.com.br.pdf.zip

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import telsator.com.br.pdf.listener.ResultListener

/**
 * Collects files, a folder with its files under their relative paths, and writes them into one zip.
 */
class ZipFileBuilder {

    /**
     * Keyed by entry name, so a path added twice keeps the last file and no entry name repeats in
     * the zip.
     */
    private val entries = LinkedHashMap<String, File>()

    fun addFile(file: File) {
        // Names are relative to the parent, so adding folder docs yields "docs/a.txt".
        val base = file.absoluteFile.parentFile
        file.walkTopDown().filter { it.isFile }.forEach {
            entries[it.absoluteFile.relativeTo(base).path] = it
        }
    }

    fun writeToFile(outputFile: File, listener: ResultListener<Boolean>) {
        val result = try {
            ZipOutputStream(outputFile.outputStream()).use { zip ->
                entries.forEach { (name, file) ->
                    zip.putNextEntry(ZipEntry(name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        listener.onResult(result)
    }
}
