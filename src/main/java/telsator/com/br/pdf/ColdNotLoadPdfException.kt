/*
 * Unchecked exception with no message or cause, so it can be thrown without being declared.
 */
package telsator.com.br.pdf

class ColdNotLoadPdfException : RuntimeException()
