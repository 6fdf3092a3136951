/*
 * Tap callback bound to one channel that ignores the tap position and passes the channel on.
 */
package com.calvivo.ui.screens.player

import androidx.compose.ui.geometry.Offset
import com.calvivo.data.local.db.entity.ChannelEntity

internal class ToggleFavoriteTap(
    private val onToggleFavorite: (ChannelEntity) -> Unit,
    private val ch: ChannelEntity,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onToggleFavorite(ch)
    }
}
