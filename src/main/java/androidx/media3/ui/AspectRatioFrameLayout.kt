/*
 * Holds resize mode constants, with fit as the only mode defined.
 */
package androidx.media3.ui

object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT: Int = 0
}
