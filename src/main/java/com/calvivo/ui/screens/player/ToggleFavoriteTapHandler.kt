/*
 * Pointer-input handler for one channel that runs tap detection and routes each tap to
 * ToggleFavoriteTap.
 */
package com.calvivo.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.calvivo.data.local.db.entity.ChannelEntity

internal class ToggleFavoriteTapHandler(
    private val onToggleFavorite: (ChannelEntity) -> Unit,
    private val ch: ChannelEntity,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each time this block starts, a new ToggleFavoriteTap captures the current callback and
        // channel.
        detectTapGestures(onTap = ToggleFavoriteTap(onToggleFavorite, ch))
    }
}
