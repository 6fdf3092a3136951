/*
 * Wraps a per-channel content-type function as an index lookup over the captured list; indices
 * must stay within its bounds.
 */
package com.calvivo.ui.screens.settings

import com.calvivo.data.network.parser.XmlTvChannelInfo

// Maps a lazy-list index to the content type of the channel at that index.
class ChannelContentTypeAt(
    private val contentType: (XmlTvChannelInfo) -> Any?,
    private val items: List<XmlTvChannelInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
