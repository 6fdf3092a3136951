/*
 * Turns a per-channel key function into an index lookup over a fixed list; an out-of-range index
 * throws.
 */
package com.calvivo.ui.screens.settings

import com.calvivo.data.network.parser.XmlTvChannelInfo

// Maps a lazy-list index to the key of the channel at that index.
class ChannelKeyAt(
    private val key: (XmlTvChannelInfo) -> Any?,
    private val items: List<XmlTvChannelInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
