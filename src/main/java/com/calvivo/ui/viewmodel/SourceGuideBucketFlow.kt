/*
 * Wraps a timestamp flow so every value collected arrives downstream as a 15-minute bucket index.
 */
package com.calvivo.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SourceGuideBucketFlow(
    private val source: Flow<Long>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(SourceGuideBucketCollector(collector))
    }
}
