/*
 * Pairs a viewed file's path with its access time; the defaults are an empty path and zero.
 */
package telsator.com.br.pdf.entity

/**
 * A file opened in the viewer and when; stored in Paper, and read back from the database migration.
 */
class RecentFile {
    var path: String = ""
    var acessedAt: Long = 0
}
