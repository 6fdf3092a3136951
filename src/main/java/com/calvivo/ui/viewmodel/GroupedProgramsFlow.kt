/*
 * Collecting this flow yields programme maps keyed by epgChannelId, because each source emission
 * goes through GroupedProgramsCollector.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.EpgProgramEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GroupedProgramsFlow(
    private val source: Flow<List<EpgProgramEntity>>
) : Flow<Map<String, List<EpgProgramEntity>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<EpgProgramEntity>>>) {
        source.collect(GroupedProgramsCollector(collector))
    }
}
