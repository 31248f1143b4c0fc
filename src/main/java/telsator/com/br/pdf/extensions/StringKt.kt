package telsator.com.br.pdf.extensions

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Generates a MD5 identifier for the string.
 * @return Generated identifier.
 */
fun String.generateIdentifier(): String {
    return try {
        val instance = MessageDigest.getInstance("MD5")
        val messageDigest = instance.apply {
            update(this@generateIdentifier.toByteArray())
        }.digest()
        val bigInteger = BigInteger(1, messageDigest)
        // Hex without leading zeros, so the result can be shorter than 32 characters.
        bigInteger.toString(16)
    } catch (e: NoSuchAlgorithmException) {
        // Used when MD5 is unavailable: the input with spaces removed and slashes turned into
        // dashes.
        replace(" ", "").replace("/", "-")
    }
}

/**
 * Converts a String to a String containing at the most the specified
 * number of characters, replacing the middle part with [middle].
 * If the number of kept characters is odd, the extra one is kept at the start.
 * The String is returned unchanged if it is empty, not longer than [length],
 * or if [length] is smaller than the length of [middle] plus 2.
 *
 * @param middle which String should be in the middle?
 * @param length The desired length.
 * @return The shortened String
 */
fun String.abbreviateMiddle(middle: String, length: Int): String {
    if (this.isEmpty()) {
        return this
    }

    return if (length < this.length && length >= middle.length + 2) {
        val targetSting = length - middle.length
        // The odd extra character goes to the start, e.g. "abcdefghij" with "..." and 8 gives
        // target 5, start 3, end 8: "abc...ij".
        val startOffset = targetSting / 2 + targetSting % 2
        val endOffset = this.length - targetSting / 2

        StringBuilder(length).append(this.substring(0, startOffset))
            .append(middle).append(this.substring(endOffset)).toString()
    } else this
}
