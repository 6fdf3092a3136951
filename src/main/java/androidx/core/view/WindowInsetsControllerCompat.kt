/*
 * Stores a mutable system-bars behavior that starts at the swipe constant; hide and show take a
 * type mask and have no effect.
 */
package androidx.core.view

class WindowInsetsControllerCompat {
    var systemBarsBehavior: Int = BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

    fun hide(@Suppress("UNUSED_PARAMETER") types: Int) = Unit
    fun show(@Suppress("UNUSED_PARAMETER") types: Int) = Unit

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE: Int = 2
    }
}
