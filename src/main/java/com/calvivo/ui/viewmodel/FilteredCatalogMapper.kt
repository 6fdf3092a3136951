/*
 * Narrows one section's channels to a chosen group and a search query, then publishes the
 * resulting list to the shared state flow. It also returns that list with the section's groups and
 * counts. The group filter runs first, and the normalized query is then matched against each
 * item's searchBlob.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import kotlinx.coroutines.flow.MutableStateFlow

internal class FilteredCatalogMapper(
    private val filteredChannelsSink: MutableStateFlow<List<ChannelEntity>>
) {
    suspend operator fun invoke(
        section: SectionCatalog,
        selGroup: String,
        searchQuery: String
    ): FilteredCatalog {
        // A selected group that this section doesn't have falls back to "ALL", and that fallback
        // is reported back as validGroup.
        val validGroup = if (selGroup in section.groups) selGroup else "ALL"
        val groupFiltered = when (validGroup) {
            "ALL" -> section.sectionItems
            "FAV" -> section.sectionItems.filter { it.channel.isFavorite }
            else -> section.sectionItems.filter { it.channel.groupTitle == validGroup }
        }

        // A query that normalizes to empty skips the search entirely and keeps the whole group
        // list.
        val cleanQuery = normalizeSearchText(searchQuery)
        val queryFiltered = if (cleanQuery.isEmpty()) {
            groupFiltered
        } else {
            val scopedList = groupFiltered
                .filter { it.searchBlob.contains(cleanQuery) }
            // No match inside the selected group: search the whole section instead
            if (scopedList.isEmpty() && validGroup != "ALL") {
                section.sectionItems
                    .filter { it.searchBlob.contains(cleanQuery) }
            } else {
                scopedList
            }
        }.map { it.channel }
        // The sink gets the list before the method returns, so its collectors see the same
        // channels as the returned FilteredCatalog.
        filteredChannelsSink.value = queryFiltered

        return FilteredCatalog(
            groups = section.groups,
            validGroup = validGroup,
            groupChannelCounts = section.groupChannelCounts,
            filteredChannels = queryFiltered,
            liveCount = section.liveCount,
            vodCount = section.vodCount,
            seriesCount = section.seriesCount,
            totalAvailableChannelsCount = section.totalAvailableChannelsCount
        )
    }
}
