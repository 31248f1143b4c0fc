/*
 * Callback that receives a value of type T to act on.
 */
package telsator.com.br.pdf.listener;

public interface ActionListener<T> {
    void handle(T content);
}
