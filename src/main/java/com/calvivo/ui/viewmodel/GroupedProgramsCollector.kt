/*
 * Regroups each emitted list of EPG programmes by epgChannelId and passes the map downstream. The
 * cast assumes every value is such a list.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.EpgProgramEntity
import kotlinx.coroutines.flow.FlowCollector

class GroupedProgramsCollector<T>(
    private val collector: FlowCollector<Map<String, List<EpgProgramEntity>>>
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        collector.emit((value as List<EpgProgramEntity>).groupBy { it.epgChannelId })
    }
}
