/*
 * No-argument callable that forwards the captured ChannelEntity to onToggleFavorite on every
 * invoke and holds no favorite state itself.
 */
package com.calvivo.ui.screens.guide

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.ui.viewmodel.ChannelWithEpg

internal class ToggleFavoriteRowAction(
    private val onToggleFavorite: (ChannelEntity) -> Unit,
    private val item: ChannelWithEpg
) : () -> Unit {
    private fun toggleFavorite() {
        onToggleFavorite(item.channel)
    }

    override fun invoke() {
        toggleFavorite()
    }
}
