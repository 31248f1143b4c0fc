/*
 * Callback that is handed a result of type T once it is ready.
 */
package telsator.com.br.pdf.listener;

public interface ResultListener<T> {
    void onResult(T content);
}
