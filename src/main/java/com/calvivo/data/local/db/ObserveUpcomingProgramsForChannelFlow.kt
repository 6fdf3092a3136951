/*
 * A cold flow that turns each emission of the wrapped upstream flow into one query for the
 * upcoming programs on a single channel. Every collect call builds its own collector that holds
 * the query arguments, and subscribes that collector upstream.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow implementation used by [EpgDaoImpl.observeUpcomingProgramsForChannel]. */
internal class ObserveUpcomingProgramsForChannelFlow(
    private val flow: Flow<*>,
    private val db: SqliteJdbcAppDatabase,
    private val sourceType: SourceType,
    private val epgChannelId: String,
    private val nowMillis: Long,
    private val limit: Int,
    private val dao: EpgDaoImpl,
) : Flow<ArrayList<EpgProgramEntity>> {
    override suspend fun collect(collector: FlowCollector<ArrayList<EpgProgramEntity>>) {
        // Collection stays suspended here for as long as the upstream flow keeps emitting.
        flow.collect(ObserveUpcomingProgramsForChannelCollector(collector, db, sourceType, epgChannelId, nowMillis, limit, dao))
    }
}
