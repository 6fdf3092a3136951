/*
 * The dispatcher keeps a stack of entries and walks it from newest to oldest. The first entry
 * whose provider reports enabled runs its current callback.
 */
package androidx.activity.compose

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Lightweight back-dispatch registry for the desktop target.
 * BackHandler registers handlers; call dispatchBack() to invoke the top-most enabled handler.
 */
public class DesktopBackDispatcher {
    public data class Entry(
        val enabledProvider: () -> Boolean,
        val onBackProvider: () -> () -> Unit
    )

    /**
     * A copy-on-write list lets handlers register or unregister while a dispatch is running.
     */
    private val stack = CopyOnWriteArrayList<Entry>()

    public fun register(entry: Entry) {
        stack.add(entry)
    }

    public fun unregister(entry: Entry) {
        stack.remove(entry)
    }

    public fun dispatchBack(): Boolean {
        for (i in stack.indices.reversed()) {
            // getOrNull skips an index that no longer exists because the list shrank during the
            // loop.
            val entry = stack.getOrNull(i) ?: continue
            if (entry.enabledProvider()) {
                // The provider returns the current callback, which is then invoked.
                entry.onBackProvider()()
                return true
            }
        }
        return false
    }
}
