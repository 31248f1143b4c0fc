/*
 * Offers a null-guarded call helper and a way to queue a task on a Needle background thread.
 */
package telsator.com.br.pdf.extensions

import needle.Needle

inline fun <T : Any> T?.notNull(f: (T) -> Unit) {
    if (this != null) f(this)
}

fun Any.async(task: () -> Unit) {
    Needle.onBackgroundThread().execute {
        task()
    }
}

/**
 * Renamed on the JVM because this and the extension above would both compile to async(Any, task).
 */
@JvmName("asyncOn")
fun async(receiver: Any, task: () -> Unit) = receiver.async(task)
