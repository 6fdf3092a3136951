/*
 * Turns each channel list into a CategorizedCatalog in one pass. Every channel is tagged with its
 * content category, counted per category, and given a normalized search string.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Categorizes each channel list and emits a [CategorizedCatalog] for the guide UI.
 */
internal class SourceGuideCatalogCollector(
    private val downstream: FlowCollector<CategorizedCatalog>,
) : FlowCollector<List<ChannelEntity>> {
    override suspend fun emit(value: List<ChannelEntity>) {
        var liveCount = 0
        var vodCount = 0
        var seriesCount = 0
        val categorized =
            ArrayList<CategorizedChannel>(value.size).apply {
                value.forEach { ch ->
                    val cat = ch.detectContentCategory()
                    when (cat) {
                        ContentCategoryFilter.LIVE -> liveCount += 1
                        ContentCategoryFilter.VOD -> vodCount += 1
                        ContentCategoryFilter.SERIES -> seriesCount += 1
                        // ALL is a filter value rather than a detected type, so it adds to no
                        // count.
                        ContentCategoryFilter.ALL -> Unit
                    }
                    // Name, group and number are joined with spaces, and a null number adds
                    // nothing. The search covers all three fields.
                    val searchBlob = normalizeSearchText("${ch.name} ${ch.groupTitle} ${ch.channelNumber ?: ""}")
                    add(CategorizedChannel(ch, cat, searchBlob))
                }
            }
        downstream.emit(CategorizedCatalog(categorized, liveCount, vodCount, seriesCount))
    }
}
