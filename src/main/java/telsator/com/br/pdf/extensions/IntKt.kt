package telsator.com.br.pdf.extensions

/**
 * Provides a left padding to the current number.
 * @param symbol Symbol used to fill the padding.
 * @param maxLength Max length of the padding.
 * @return Left padded string.
 */
fun Int.leftPadding(symbol: String, maxLength: Int): String {
    val builder = StringBuilder()
    for (i in 0..maxLength) builder.append(symbol)
    // Keeps the last maxLength characters, e.g. 7.leftPadding("0", 3) gives "007" and 1234 gives
    // "234".
    return builder.append(this).reverse().substring(0, maxLength).reversed().toString()
}

fun Int.percentRelativeTo(total: Int): Int {
    // Integer division truncates: 1 of 3 gives 33; a total of zero throws ArithmeticException.
    return (this * 100) / total
}
