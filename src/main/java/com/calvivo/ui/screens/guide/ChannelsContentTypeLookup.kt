/*
 * Adapts a per-channel content-type function into a lookup by index into a fixed channel list.
 */
package com.calvivo.ui.screens.guide

import com.calvivo.ui.viewmodel.ChannelWithEpg

private class ChannelsContentTypeLookup(
    private val contentType: (ChannelWithEpg) -> Any?,
    private val items: List<ChannelWithEpg>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
