/*
 * Size of the current item's video frames, as set by the player's buffer format callback.
 */
package androidx.media3.exoplayer

data class VideoFormat(val width: Int, val height: Int)
