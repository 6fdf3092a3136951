/*
 * Shared constants for end-of-input results and audio attributes.
 */
package androidx.media3.common

object C {
    const val RESULT_END_OF_INPUT: Int = -1

    // AudioAttributes mimics
    const val USAGE_MEDIA: Int = 1
    const val AUDIO_CONTENT_TYPE_MOVIE: Int = 3
}
