/*
 * Holds, as one immutable value, what a source's programme-guide screen shows: paging, filters,
 * counts, license and sync flags, the selected channel and two channel lists.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.repository.SyncState
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType

/**
 * Only sourceType lacks a default, so a fresh state starts on page 1 of 1 with group ALL and demo
 * mode on. nowMillis reads the clock only at construction, and copy keeps the old time unless it
 * is passed.
 */
data class SourceEpgUiState(
    val sourceType: SourceType,
    val providerMode: ProviderMode = ProviderMode.ERSATZ_TV,
    val nowMillis: Long = System.currentTimeMillis(),
    val currentPage: Int = 1,
    val pageSize: Int = MainTvViewModel.DEFAULT_PAGE_SIZE,
    val totalPages: Int = 1,
    val selectedCategoryFilter: ContentCategoryFilter = ContentCategoryFilter.ALL,
    val selectedGroup: String = "ALL",
    val searchQuery: String = "",
    val totalFilteredChannelsCount: Int = 0,
    val liveCount: Int = 0,
    val vodCount: Int = 0,
    val seriesCount: Int = 0,
    val totalAvailableChannelsCount: Int = 0,
    val isDemoMode: Boolean = true,
    val isLicenseSuspended: Boolean = false,
    val syncState: SyncState = SyncState.Idle,
    val selectedChannel: ChannelWithEpg? = null,
    val groups: List<String> = listOf("ALL", "FAV"),
    val groupChannelCounts: Map<String, Int> = emptyMap(),
    val channelsWithEpg: List<ChannelWithEpg> = emptyList(),
    val playerChannelsWithEpg: List<ChannelWithEpg> = emptyList(),
)
