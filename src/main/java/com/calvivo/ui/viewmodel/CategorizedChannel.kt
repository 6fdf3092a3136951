/*
 * Pairs a channel with its assigned content category and a stored search string.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity

internal data class CategorizedChannel(
    val channel: ChannelEntity,
    val category: ContentCategoryFilter,
    val searchBlob: String
)
