/*
 * No-argument callable that hands only the channel entity of the wrapped ChannelWithEpg to
 * onPlayChannel for playback.
 */
package com.calvivo.ui.screens.guide

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.ui.viewmodel.ChannelWithEpg

internal class PlayChannelRowAction(
    private val onPlayChannel: (ChannelEntity) -> Unit,
    private val item: ChannelWithEpg
) : () -> Unit {
    private fun play() {
        onPlayChannel(item.channel)
    }

    override fun invoke() {
        play()
    }
}
