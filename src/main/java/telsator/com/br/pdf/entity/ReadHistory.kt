package telsator.com.br.pdf.entity

/**
 * The last page read of a document.
 */
class ReadHistory(var lastPage: Int = 0)
