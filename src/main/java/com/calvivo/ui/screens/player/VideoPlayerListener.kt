/*
 * Maps ExoPlayer callbacks onto Compose state that the player screen reads: buffering, playing,
 * duration, completion, error text and OSD visibility. The listener never restarts playback
 * itself. It signals recovery by incrementing reconnectGeneration, or by setting
 * forceSoftwareDecoder after a decoder failure. retryAttempt is shared by the ended-stream path
 * and the error path. It is reset to 0 each time playback reaches READY, so maxAutoRetries limits
 * consecutive failures rather than the total.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerListener internal constructor(
    private val exoPlayer: ExoPlayer,
    private val maxAutoRetries: Int,
    private val isBuffering: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val vodCompleted: MutableState<Boolean>,
    private val retryAttempt: MutableState<Int>,
    private val isExoPlaying: MutableState<Boolean>,
    private val totalDurationMs: MutableState<Long>,
    private val currentIsVod: State<Boolean>,
    private val showOsd: MutableState<Boolean>,
    private val reconnectGeneration: MutableState<Int>,
    private val forceSoftwareDecoder: MutableState<Boolean>,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> isBuffering.value = true
            Player.STATE_READY -> {
                isBuffering.value = false
                playbackError.value = null
                vodCompleted.value = false
                retryAttempt.value = 0
                isExoPlaying.value = exoPlayer.isPlaying
                // An unknown or live duration comes back non-positive, for example C.TIME_UNSET,
                // and is stored as 0.
                totalDurationMs.value =
                    exoPlayer.duration.takeIf { it > 0 } ?: 0L
            }
            Player.STATE_ENDED -> {
                // An ending counts as completion only for VOD or for a non-live item with a known
                // duration. Any other ending is treated as a dropped stream and reconnected.
                val isFiniteVod = currentIsVod.value || (
                    !exoPlayer.isCurrentMediaItemLive && exoPlayer.duration > 0
                )
                if (isFiniteVod) {
                    isBuffering.value = false
                    isExoPlaying.value = false
                    vodCompleted.value = true
                    showOsd.value = true
                } else {
                    isBuffering.value = true
                    playbackError.value = null
                    // The count is capped but never checked, so an ended stream always reconnects.
                    // For example, with a maximum of 3 and an attempt of 3, the value stays 3 and
                    // a reconnect happens again.
                    retryAttempt.value = (retryAttempt.value + 1).coerceAtMost(maxAutoRetries)
                    reconnectGeneration.value += 1
                }
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isExoPlaying.value = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        // Decoder failure and software decode not tried yet: switch to
        // software decode immediately without consuming a retry.
        val isDecoderError = error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
        if (isDecoderError && !forceSoftwareDecoder.value) {
            forceSoftwareDecoder.value = true
            return
        }

        // Example with maxAutoRetries = 3: errors at attempts 0, 1 and 2 each retry and raise the
        // count to 3. The fourth error shows the message and the OSD.
        if (retryAttempt.value < maxAutoRetries) {
            retryAttempt.value++
            isBuffering.value = true
            playbackError.value = null
            reconnectGeneration.value += 1
        } else {
            isBuffering.value = false
            // The error code name prefixes the text. The French fallback is used when the
            // localized message is null.
            playbackError.value = error.errorCodeName + ": " + (error.localizedMessage ?: "Flux indisponible")
            showOsd.value = true
        }
    }
}
