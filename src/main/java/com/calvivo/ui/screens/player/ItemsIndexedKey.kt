/*
 * Turns an (index, channel) key function into an index-only one by looking up the channel.
 */
package com.calvivo.ui.screens.player

import com.calvivo.data.local.db.entity.ChannelEntity

class ItemsIndexedKey(
    private val key: (Int, ChannelEntity) -> Any,
    private val items: List<ChannelEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
