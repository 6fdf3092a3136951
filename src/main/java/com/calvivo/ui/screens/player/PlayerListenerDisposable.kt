/*
 * On disposal this detaches the listener, then stops and releases the ExoPlayer, so the player
 * must not be used once this effect ends.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.stop()
        player.release()
    }
}
