/*
 * Pins the behaviour of the small extension helpers on numbers, strings, files and selection
 * arrays with fixed inputs and outputs.
 */
package telsator.com.br.pdf

import android.util.SparseBooleanArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telsator.com.br.pdf.extensions.abbreviateMiddle
import telsator.com.br.pdf.extensions.generateIdentifier
import telsator.com.br.pdf.extensions.getSelectedItems
import telsator.com.br.pdf.extensions.iconResourceForExtension
import telsator.com.br.pdf.extensions.leftPadding
import telsator.com.br.pdf.extensions.percentRelativeTo
import telsator.com.br.pdf.extensions.toFileWithNewExtension
import telsator.com.br.pdf.extensions.toogle

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    @Test
    fun numbers() {
        assertEquals("007", 7.leftPadding("0", 3))
        // A number longer than the width keeps only its last digits, so 1234 gives "234".
        assertEquals("234", 1234.leftPadding("0", 3))
        // The percent is a truncated integer: 1 of 3 is 33, and a total of zero throws instead of
        // dividing.
        assertEquals(33, 1.percentRelativeTo(3))
        assertThrows(ArithmeticException::class.java) { 1.percentRelativeTo(0) }
    }

    @Test
    fun names() {
        // Ten letters cut to 8 keep three at the front, then the marker, then two at the end.
        assertEquals("abc...ij", "abcdefghij".abbreviateMiddle("...", 8))
        // A limit of 4 returns the string whole.
        assertEquals("abcdefghij", "abcdefghij".abbreviateMiddle("...", 4))
        // Only the last extension is replaced, and a name without one throws.
        assertEquals(File("/d/a.tar.zip"), File("/d/a.tar.gz").toFileWithNewExtension("zip"))
        assertThrows(IllegalArgumentException::class.java) { File("/d/readme").toFileWithNewExtension("txt") }
        // The identifier of "abc" is a fixed value, and non-ASCII paths that differ in one digit
        // must get different identifiers.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".generateIdentifier())
        assertNotEquals("/docs/年度报告1.pdf".generateIdentifier(), "/docs/年度报告2.pdf".generateIdentifier())
    }

    @Test
    fun icons() {
        // The last extension decides the icon, in any letter case; a directory named x.zip still
        // gets the zip icon.
        assertEquals(R.drawable.ic_jpg, File("photo.backup.JPEG").iconResourceForExtension())
        assertEquals(R.drawable.ic_xls, File("sheet.xlsx").iconResourceForExtension())
        assertEquals(R.drawable.ic_file, File("noextension").iconResourceForExtension())
        assertEquals(R.drawable.ic_file, File("trailing.").iconResourceForExtension())
        val dir = createTempDir()
        assertEquals(R.drawable.ic_folder, dir.iconResourceForExtension())
        assertEquals(R.drawable.ic_zip, File(dir, "x.zip").apply { mkdir() }.iconResourceForExtension())
    }

    @Test
    fun selectionToggles() {
        val selection = SparseBooleanArray()
        selection.toogle(4)
        selection.toogle(2)
        selection.toogle(4)
        selection.toogle(7)
        // Toggling 4 twice clears it, and the selected keys come back in ascending order.
        assertEquals(listOf(2, 7), selection.getSelectedItems())
    }
}
