/*
 * Holds view settings: an optional player, controller off, fit resizing and screen kept on by
 * default.
 */
package androidx.media3.ui

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

class PlayerView(
    val context: Context,
) {
    var player: ExoPlayer? = null
    var useController: Boolean = false
    var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT
    var keepScreenOn: Boolean = true
}
