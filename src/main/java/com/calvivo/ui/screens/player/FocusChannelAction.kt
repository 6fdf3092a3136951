/*
 * Focus action for one channel that marks its id as highlighted and then reports that id.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.MutableState
import com.calvivo.data.local.db.entity.ChannelEntity

internal class FocusChannelAction(
    private val ch: ChannelEntity,
    private val onFocusChannel: (String) -> Unit,
    private val highlightedChannelId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The highlight is written first, so the callback already sees the new id in it.
        highlightedChannelId.value = ch.channelId
        onFocusChannel(ch.channelId)
    }
}
