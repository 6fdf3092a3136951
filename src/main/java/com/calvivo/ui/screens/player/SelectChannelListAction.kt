/*
 * Binds one channel to the selection callback as a no-argument action that forwards it.
 */
package com.calvivo.ui.screens.player

import com.calvivo.data.local.db.entity.ChannelEntity

internal class SelectChannelListAction(
    private val onSelectChannel: (ChannelEntity) -> Unit,
    private val ch: ChannelEntity,
) : () -> Unit {
    override fun invoke() {
        onSelectChannel(ch)
    }
}
