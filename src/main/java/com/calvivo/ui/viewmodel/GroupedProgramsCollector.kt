/*
 * Regroups each emitted list of EPG programmes by epgChannelId and passes the map downstream.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.EpgProgramEntity
import kotlinx.coroutines.flow.FlowCollector

class GroupedProgramsCollector(
    private val collector: FlowCollector<Map<String, List<EpgProgramEntity>>>
) : FlowCollector<List<EpgProgramEntity>> {
    override suspend fun emit(value: List<EpgProgramEntity>) {
        collector.emit(value.groupBy { it.epgChannelId })
    }
}
