/*
 * Wraps a channel-list flow so each list collected is passed through SourceGuideCatalogCollector
 * before it reaches the downstream collector.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SourceGuideCatalogFlow(
    private val source: Flow<List<ChannelEntity>>,
) : Flow<CategorizedCatalog> {
    override suspend fun collect(collector: FlowCollector<CategorizedCatalog>) {
        source.collect(SourceGuideCatalogCollector(collector))
    }
}
