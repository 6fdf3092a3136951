/*
 * Builds one SourceEpgUiState for a source's guide from catalog metadata, programmes keyed by EPG
 * id and a navigation snapshot. License fields decide demo mode, the filtered channels are cut
 * into a page and a wider player window through enrichChannelWithEpg, and then a focused channel
 * is chosen.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.data.repository.SyncState
import com.calvivo.domain.model.SourceType

import kotlin.math.max
import kotlin.math.min

internal class SourceGuideFlowTransform(private val viewModel: MainTvViewModel, private val sourceType: SourceType) :
    suspend (List<Any?>, Map<String, List<EpgProgramEntity>>, GuideNavSnapshot) -> SourceEpgUiState {

    override suspend fun invoke(
        meta: List<Any?>,
        programsByEpgId: Map<String, List<EpgProgramEntity>>,
        nav: GuideNavSnapshot
    ): SourceEpgUiState {
        // meta is positional, so indices 0 to 4 must hold the catalog, filter, query, sync state
        // and settings slice, or these casts throw.
        val catalog = meta[0] as FilteredCatalog
        val catFilter = meta[1] as ContentCategoryFilter
        val searchQuery = meta[2] as String
        val syncState = meta[3] as SyncState
        val settingsSlice = meta[4] as GuideSettingsSlice

        val now = nav.nowMillis
        // An active license that hasn't been re-verified for 72 hours falls back to demo mode
        val offlineExpired = settingsSlice.isLicenseActive &&
            settingsSlice.licenseLastVerifiedEpochMillis > 0L &&
            now - settingsSlice.licenseLastVerifiedEpochMillis >= 259200000L
        // Demo mode means there is no active license or an active one has gone stale. A stored
        // verification time of 0 never counts as stale.
        val isDemoMode = !settingsSlice.isLicenseActive || offlineExpired
        val isLicenseSuspended = !settingsSlice.isLicenseActive && settingsSlice.isLicenseSuspended

        val pageSize = MainTvViewModel.DEFAULT_PAGE_SIZE
        val queryFiltered = catalog.filteredChannels
        val totalFiltered = queryFiltered.size
        // Demo mode shows a single page with at most two channels
        val totalPages = if (isDemoMode) 1 else max(1, (totalFiltered + pageSize - 1) / pageSize)
        // Ceiling division gives 250 channels (250+99)/100 = 3 pages, and an empty list still gets
        // 1 page, into which nav.page is clamped.
        val safePage = nav.page.coerceIn(1, totalPages)
        val fromIndex = if (isDemoMode) 0 else (safePage - 1) * pageSize
        // Page 3 of 250 covers indices 200 up to 250, and demo mode covers 0 up to min(2, total).
        val toIndex = if (isDemoMode) min(2, totalFiltered) else min(fromIndex + pageSize, totalFiltered)
        val visibleChannels = if (fromIndex < toIndex) queryFiltered.subList(fromIndex, toIndex) else emptyList()
        val enriched = visibleChannels.map { viewModel.enrichChannelWithEpg(it, programsByEpgId, now) }

        // The player gets a wider window than the visible page, centered on the focused channel when it is off-page
        val maxPlayerWindow = pageSize * 2
        val playerEnriched = if (isDemoMode) {
            enriched
        } else if (totalFiltered <= maxPlayerWindow) {
            if (totalFiltered <= pageSize) {
                enriched
            } else {
                // With 101 to 200 channels the whole list fits the player window, so every channel
                // is enriched.
                queryFiltered.map { viewModel.enrichChannelWithEpg(it, programsByEpgId, now) }
            }
        } else {
            // The playing channel wins over the selected one, and an id absent from the list
            // leaves focusIdx null.
            val focusTargetId = nav.playingChannelId ?: nav.selectedChannelId
            val focusIdx = focusTargetId?.let { targetId ->
                queryFiltered.indexOfFirst { it.channelId == targetId }.takeIf { it >= 0 }
            }
            // With 500 channels, page 1 and focus at 350, the start is 250 (range 0 to 300),
            // giving 250 up to 450. Without off-page focus, page 3 starts at 200-50 = 150.
            val windowStart = if (focusIdx != null && (focusIdx < fromIndex || focusIdx >= toIndex)) {
                (focusIdx - pageSize).coerceIn(0, (totalFiltered - maxPlayerWindow).coerceAtLeast(0))
            } else {
                (fromIndex - pageSize / 2).coerceIn(0, (totalFiltered - maxPlayerWindow).coerceAtLeast(0))
            }
            val windowEnd = min(windowStart + maxPlayerWindow, totalFiltered)
            queryFiltered.subList(windowStart, windowEnd).map { viewModel.enrichChannelWithEpg(it, programsByEpgId, now) }
        }

        // The selected channel is looked for on the page, then in the player window, and otherwise
        // the first visible channel is used. The result is null only when the page is empty.
        val activeFocused = enriched.firstOrNull { it.channel.channelId == nav.selectedChannelId }
            ?: playerEnriched.firstOrNull { it.channel.channelId == nav.selectedChannelId }
            ?: enriched.firstOrNull()

        return SourceEpgUiState(
            sourceType,
            settingsSlice.providerMode,
            now,
            safePage,
            pageSize,
            totalPages,
            catFilter,
            catalog.validGroup,
            searchQuery,
            totalFiltered,
            catalog.liveCount,
            catalog.vodCount,
            catalog.seriesCount,
            catalog.totalAvailableChannelsCount,
            isDemoMode,
            isLicenseSuspended,
            syncState,
            activeFocused,
            catalog.groups,
            catalog.groupChannelCounts,
            enriched,
            playerEnriched
        )
    }
}
