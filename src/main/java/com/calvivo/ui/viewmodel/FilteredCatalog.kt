/*
 * Immutable, file-private result of channel filtering; its defaults describe an empty catalog with
 * "ALL" as the only group, no channels and every count zero.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity

internal data class FilteredCatalog(
    val groups: List<String> = listOf("ALL"),
    val validGroup: String = "ALL",
    val groupChannelCounts: Map<String, Int> = emptyMap(),
    val filteredChannels: List<ChannelEntity> = emptyList(),
    val liveCount: Int = 0,
    val vodCount: Int = 0,
    val seriesCount: Int = 0,
    val totalAvailableChannelsCount: Int = 0
)
