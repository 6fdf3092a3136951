/*
 * Returns a new insets controller on each call, ignoring both window and view.
 */
package androidx.core.view

object WindowCompat {

    @Suppress("UNUSED_PARAMETER")
    fun getInsetsController(window: Any?, view: Any?): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat()
}
