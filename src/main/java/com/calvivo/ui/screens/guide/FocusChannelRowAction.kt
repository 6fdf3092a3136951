/*
 * No-argument callable that reports focus by passing only the wrapped item's channel id to
 * onFocusChannel.
 */
package com.calvivo.ui.screens.guide

import com.calvivo.ui.viewmodel.ChannelWithEpg

internal class FocusChannelRowAction(
    private val onFocusChannel: (String) -> Unit,
    private val item: ChannelWithEpg
) : () -> Unit {
    private fun focus() {
        onFocusChannel(item.channel.channelId)
    }

    override fun invoke() {
        focus()
    }
}
