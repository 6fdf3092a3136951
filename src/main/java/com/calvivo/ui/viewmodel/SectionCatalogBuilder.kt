/*
 * Builds a SectionCatalog for one category filter, counting favorites and per-group channels in a
 * single pass. The group list always starts with "ALL", adds "FAV" only when at least one channel
 * is a favorite, then follows with the sorted group titles. The counts map uses those same keys.
 * Live, VOD, series and total counts come from the whole catalog, not from the filtered section.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity

internal class SectionCatalogBuilder {
    suspend operator fun invoke(
        catalog: CategorizedCatalog,
        catFilter: ContentCategoryFilter
    ): SectionCatalog {
        val sectionItems = if (catFilter == ContentCategoryFilter.ALL) {
            catalog.items
        } else {
            catalog.items.filter { it.category == catFilter }
        }
        var favoriteCount = 0
        val groupCounts = HashMap<String, Int>()
        sectionItems.forEach { categorizedItem ->
            val channel: ChannelEntity = categorizedItem.channel
            if (channel.isFavorite) favoriteCount++
            if (channel.groupTitle.isNotBlank()) {
                // Blank titles are never counted, so they never become groups. For example, titles
                // "News", "News" and "" give News=2 while ALL=3.
                groupCounts[channel.groupTitle] = (groupCounts[channel.groupTitle] ?: 0) + 1
            }
        }

        val dynamicGroups = buildList {
            add("ALL")
            if (favoriteCount > 0) add("FAV")
            addAll(groupCounts.keys.sorted())
        }
        val groupChannelCounts = buildMap<String, Int> {
            put("ALL", sectionItems.size)
            if (favoriteCount > 0) put("FAV", favoriteCount)
            putAll(groupCounts)
        }

        return SectionCatalog(
            sectionItems = sectionItems,
            groups = dynamicGroups,
            groupChannelCounts = groupChannelCounts,
            liveCount = catalog.liveCount,
            vodCount = catalog.vodCount,
            seriesCount = catalog.seriesCount,
            totalAvailableChannelsCount = catalog.items.size
        )
    }
}
