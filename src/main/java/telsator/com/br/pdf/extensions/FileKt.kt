package telsator.com.br.pdf.extensions

import android.net.Uri
import telsator.com.br.pdf.R
import java.io.File
import java.util.Scanner

/**
 * Abbreviates the file name to the given max length.
 * @return Abbreviated file name.
 */
fun File.abbreviateName(maxLength: Int): String {
    return name.abbreviateMiddle("...", maxLength)
}

/**
 * Gets a file object from this file instance replacing its extension with a new one.
 * @return File object with new extension.
 */
fun File.toFileWithNewExtension(newExtension: String): File? {
    // Throws IllegalArgumentException when the name has no dot.
    require(name.contains(".")) { "The filename has not a extension" }
    // Only the text after the last dot is replaced, in the same folder, e.g. "a.tar.gz" with "zip"
    // becomes "a.tar.zip".
    return File(parentFile, "${name.substring(0, name.lastIndexOf("."))}.$newExtension")
}

/**
 * Gets the content text.
 * @return Content text.
 */
fun File.getContentText(): String {
    val builder = StringBuilder()
    // use closes the Scanner even when reading throws; a missing file throws
    // FileNotFoundException.
    Scanner(this).use { scanner ->
        while (scanner.hasNextLine()) {
            // Scanner strips line terminators, so every line gets "\n" back, including the last
            // one, and "\r\n" comes back as "\n".
            builder.append(scanner.nextLine()).append("\n")
        }
    }
    return builder.toString()
}

/**
 * Gets the icon resource relative to the file extension.
 * @return Icon resource.
 */
fun File.iconResourceForExtension(): Int {
    // Directories whose name ends in .zip skip the folder icon and go through the extension
    // lookup.
    if (this.isDirectory && !this.isZip()) {
        return R.drawable.ic_folder
    }
    if (!name.contains(".")) {
        return R.drawable.ic_file
    }
    // Text after the last dot, e.g. "photo.backup.JPG" gives "JPG"; a trailing dot gives an empty
    // extension and the generic icon.
    val extension = name.substring(name.lastIndexOf(".") + 1, name.length)

    // Matching ignores case; jpeg, javascript, xlsx and fla reuse the icons of jpg, js, xls and
    // flv.
    return when {
        extension.equals("3ds", ignoreCase = true) -> R.drawable.ic_3ds
        extension.equals("aac", ignoreCase = true) -> R.drawable.ic_aac
        extension.equals("ai", ignoreCase = true) -> R.drawable.ic_ai
        extension.equals("avi", ignoreCase = true) -> R.drawable.ic_avi
        extension.equals("bmp", ignoreCase = true) -> R.drawable.ic_bmp
        extension.equals("cad", ignoreCase = true) -> R.drawable.ic_cad
        extension.equals("cdr", ignoreCase = true) -> R.drawable.ic_cdr
        extension.equals("css", ignoreCase = true) -> R.drawable.ic_css
        extension.equals("dat", ignoreCase = true) -> R.drawable.ic_dat
        extension.equals("dll", ignoreCase = true) -> R.drawable.ic_dll
        extension.equals("dmg", ignoreCase = true) -> R.drawable.ic_dmg
        extension.equals("doc", ignoreCase = true) -> R.drawable.ic_doc
        extension.equals("docx", ignoreCase = true) -> R.drawable.ic_docx
        extension.equals("eps", ignoreCase = true) -> R.drawable.ic_eps
        extension.equals("fla", ignoreCase = true) -> R.drawable.ic_flv
        extension.equals("gif", ignoreCase = true) -> R.drawable.ic_gif
        extension.equals("html", ignoreCase = true) -> R.drawable.ic_html
        extension.equals("indd", ignoreCase = true) -> R.drawable.ic_indd
        extension.equals("iso", ignoreCase = true) -> R.drawable.ic_iso
        extension.equals("jpg", ignoreCase = true) -> R.drawable.ic_jpg
        extension.equals("jpeg", ignoreCase = true) -> R.drawable.ic_jpg
        extension.equals("js", ignoreCase = true) -> R.drawable.ic_js
        extension.equals("javascript", ignoreCase = true) -> R.drawable.ic_js
        extension.equals("midi", ignoreCase = true) -> R.drawable.ic_midi
        extension.equals("mov", ignoreCase = true) -> R.drawable.ic_mov
        extension.equals("mp3", ignoreCase = true) -> R.drawable.ic_mp3
        extension.equals("mpg", ignoreCase = true) -> R.drawable.ic_mpg
        extension.equals("pdf", ignoreCase = true) -> R.drawable.ic_pdf
        extension.equals("php", ignoreCase = true) -> R.drawable.ic_php
        extension.equals("png", ignoreCase = true) -> R.drawable.ic_png
        extension.equals("ppt", ignoreCase = true) -> R.drawable.ic_ppt
        extension.equals("pptx", ignoreCase = true) -> R.drawable.ic_pptx
        extension.equals("ps", ignoreCase = true) -> R.drawable.ic_ps
        extension.equals("psd", ignoreCase = true) -> R.drawable.ic_psd
        extension.equals("raw", ignoreCase = true) -> R.drawable.ic_raw
        extension.equals("sql", ignoreCase = true) -> R.drawable.ic_sql
        extension.equals("svg", ignoreCase = true) -> R.drawable.ic_svg
        extension.equals("tif", ignoreCase = true) -> R.drawable.ic_tif
        extension.equals("txt", ignoreCase = true) -> R.drawable.ic_txt
        extension.equals("wmv", ignoreCase = true) -> R.drawable.ic_wmv
        extension.equals("xls", ignoreCase = true) -> R.drawable.ic_xls
        extension.equals("xlsx", ignoreCase = true) -> R.drawable.ic_xls
        extension.equals("xml", ignoreCase = true) -> R.drawable.ic_xml
        extension.equals("zip", ignoreCase = true) -> R.drawable.ic_zip
        else -> R.drawable.ic_file
    }
}

/**
 * Generates a MD5 identifier based on the file path.
 * @return Generated identifier.
 */
fun File.generateIdentifier(): String {
    // Depends only on the absolute path, so the same path always yields the same identifier
    // whatever the content.
    return absolutePath.generateIdentifier()
}

/**
 * Checks if the file is an image.
 * @return True If it is an image, otherwise false.
 */
fun File.isImage(): Boolean {
    // Directories are never images, even with an image-like name.
    return if (isFile) {
        name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".png", ignoreCase = true) || name.endsWith(".jpeg", ignoreCase = true)
    } else {
        false
    }
}

/**
 * Check if the file is JPEG file.
 * @return True if is JPEG.
 */
fun File.isJpeg(): Boolean {
    // Checks the name only; unlike isImage it does not require a regular file.
    return name.endsWith(".jpg", ignoreCase = true) || name.endsWith(".jpeg", ignoreCase = true)
}

/**
 * Check if the file is PNG file.
 * @return True if is PNG.
 */
fun File.isPng(): Boolean {
    return name.endsWith(".png", ignoreCase = true)
}

/**
 * Check if the file is TXT file.
 * @return True if is TXT.
 */
fun File.isTxt(): Boolean {
    return name.endsWith(".txt", ignoreCase = true)
}

/**
 * Gets the uri of the file.
 */
fun File.toUri(): Uri {
    return Uri.fromFile(this)
}

/**
 * Checks if the file is a PDF.
 * @return True If it is an PDF, otherwise false.
 */
fun File.isPdf(): Boolean {
    // Directories are never PDFs, even when named like one.
    return if (isFile) {
        name.endsWith(".pdf", ignoreCase = true)
    } else {
        false
    }
}

/**
 * Checks if the file is a zip file.
 * @return True if it is a zip file, otherwise false.
 */
fun File.isZip(): Boolean {
    // Checks the name only, so a folder named "x.zip" counts as a zip.
    return name.endsWith(".zip", ignoreCase = true)
}
