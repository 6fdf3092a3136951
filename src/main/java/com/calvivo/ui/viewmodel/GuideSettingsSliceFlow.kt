/*
 * Wraps an AppSettings flow so that every collection subscribes upstream through a new
 * GuideSettingsSliceCollector, which yields one GuideSettingsSlice per upstream value, in
 * order.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.domain.model.SourceType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GuideSettingsSliceFlow(private val upstream: Flow<AppSettings>, private val sourceType: SourceType) : Flow<GuideSettingsSlice> {
    override suspend fun collect(collector: FlowCollector<GuideSettingsSlice>) {
        upstream.collect(GuideSettingsSliceCollector(collector, sourceType))
    }
}
