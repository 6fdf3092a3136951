/*
 * Passes each millisecond timestamp downstream as its 15-minute bucket index.
 */
package com.calvivo.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns a timestamp in milliseconds into a 15-minute bucket index.
 */
internal class SourceGuideBucketCollector(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // 900,000 ms is 15 minutes, so 1,800,000 ms becomes bucket 2.
        downstream.emit(value / 900_000L)
    }
}
