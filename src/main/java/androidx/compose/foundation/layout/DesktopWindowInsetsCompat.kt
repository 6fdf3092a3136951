/*
 * Supplies status bar, navigation bar, system bar and display cutout insets as zero on every side,
 * so any padding derived from them is always zero.
 */
package androidx.compose.foundation.layout

val WindowInsets.Companion.statusBars: WindowInsets
    get() = WindowInsets(top = 0, bottom = 0, left = 0, right = 0)
val WindowInsets.Companion.navigationBars: WindowInsets
    get() = WindowInsets(top = 0, bottom = 0, left = 0, right = 0)
val WindowInsets.Companion.systemBars: WindowInsets
    get() = WindowInsets(top = 0, bottom = 0, left = 0, right = 0)
val WindowInsets.Companion.displayCutout: WindowInsets
    get() = WindowInsets(top = 0, bottom = 0, left = 0, right = 0)
