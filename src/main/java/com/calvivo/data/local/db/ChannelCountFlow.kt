/*
 * Wraps a Long change-signal flow so that collecting it yields channel counts for one source type.
 * Each collect call subscribes upstream anew with its own ChannelCountCollector.
 */
package com.calvivo.data.local.db

import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelCountFlow(
    private val upstream: Flow<Long>,
    private val database: SqliteJdbcAppDatabase,
    private val sourceType: SourceType
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            ChannelCountCollector(
                downstream = collector,
                database = database,
                sourceType = sourceType
            )
        )
    }
}
