/*
 * Single-method callback through which the backend returns a result value.
 */
package telsator.com.br.pdf.backend;

public interface Consumer<T> {
    void consume(T data);
}
