package telsator.com.br.pdf.entity

/**
 * A file of the user's library, as stored under "library-files".
 */
class LibraryFile
