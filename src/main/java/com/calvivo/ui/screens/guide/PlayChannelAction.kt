/*
 * No-argument callable that starts playback by handing only the channel entity of the wrapped
 * ChannelWithEpg to onPlayChannel.
 */
package com.calvivo.ui.screens.guide

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.ui.viewmodel.ChannelWithEpg

internal class PlayChannelAction(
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
