/*
 * Index-to-content-type lookup that always returns null, giving every channel row the same type.
 */
package com.calvivo.ui.screens.player

import com.calvivo.data.local.db.entity.ChannelEntity

class ItemsIndexedContentType(
    private val items: List<ChannelEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
