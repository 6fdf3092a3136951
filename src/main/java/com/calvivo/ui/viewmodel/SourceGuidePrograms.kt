/*
 * Maps a 15-minute bucket index to a time window and emits the program map for one source inside
 * it.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Emits the guide programs of one source for a window around the given 15-minute time bucket.
 */
internal suspend fun FlowCollector<Map<String, List<EpgProgramEntity>>>.emitSourceGuidePrograms(
    bucket: Long,
    model: MainTvViewModel,
    selectedSource: SourceType,
) {
    // Example: bucket 4 gives an anchor of 3,600,000 ms. The window then runs from 45 minutes
    // before the anchor to 25 hours after it.
    val anchorNow = bucket * 15 * 60_000L
    val windowStart = anchorNow - 45 * 60_000L
    val windowEnd = anchorNow + 25 * 60 * 60_000L

    emitAll(GroupedProgramsFlow(model.repository.observeProgramsInWindow(selectedSource, windowStart, windowEnd)))
}
