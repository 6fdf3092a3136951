/*
 * Restarts playback of the current channel: it stops the player, clears its queue, then hands the
 * channel to loadAndPlayChannel. The caller's state holders pass through unchanged, so the loader
 * updates the same resolved-channel, retry, error, resolving, user-agent, buffering and OSD state
 * that the UI observes.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import com.calvivo.data.local.db.entity.ChannelEntity

internal suspend fun restartChannelPlayback(
    exoPlayer: ExoPlayer,
    currentChannel: State<ChannelEntity>,
    resolveStreamUrl: suspend (ChannelEntity) -> String,
    resolvedChannel: MutableState<ChannelEntity?>,
    retryAttempt: MutableState<Int>,
    playbackError: MutableState<String?>,
    isResolvingLink: MutableState<Boolean>,
    activeUserAgent: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    showOsd: MutableState<Boolean>,
) {
    exoPlayer.stop()
    exoPlayer.clearMediaItems()
    // The value is read at call time, so whichever channel is current now is the one replayed.
    val entity = currentChannel.value
    loadAndPlayChannel(
        resolveStreamUrl = resolveStreamUrl,
        exoPlayer = exoPlayer,
        resolvedChannel = resolvedChannel,
        retryAttempt = retryAttempt,
        playbackError = playbackError,
        isResolvingLink = isResolvingLink,
        activeUserAgent = activeUserAgent,
        isBuffering = isBuffering,
        showOsd = showOsd,
        channel = entity,
    )
}
