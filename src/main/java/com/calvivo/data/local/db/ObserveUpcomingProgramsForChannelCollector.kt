/*
 * Answers each upstream emission by querying the next programs for one channel and source, then
 * forwards the list downstream. The emitted value serves only as a trigger and is never read. The
 * query runs under db.dbLock, and the lock is released before the list is emitted.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector used by [ObserveUpcomingProgramsForChannelFlow]. Each upstream
 * emission re-runs the query and emits the resulting rows downstream.
 */
internal class ObserveUpcomingProgramsForChannelCollector(
    private val collector: FlowCollector<ArrayList<EpgProgramEntity>>,
    private val db: SqliteJdbcAppDatabase,
    private val sourceType: SourceType,
    private val epgChannelId: String,
    private val nowMillis: Long,
    private val limit: Int,
    private val dao: EpgDaoImpl,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val list = synchronized(db.dbLock) {
            val out = ArrayList<EpgProgramEntity>()
            db.connection.prepareStatement(
                """
                SELECT id, sourceType, epgChannelId, title, subtitle, description,
                       category, iconUrl, startTimeEpochMillis, endTimeEpochMillis
                FROM epg_programs
                WHERE sourceType = ?
                  AND epgChannelId = ?
                  AND endTimeEpochMillis > ?
                ORDER BY startTimeEpochMillis ASC
                LIMIT ?
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, sourceType.name)
                ps.setString(2, epgChannelId)
                // endTimeEpochMillis > now keeps the program that is currently airing: with now at
                // 1000, a program 900..1100 is the first row, while one ending exactly at 1000 is
                // left out.
                ps.setLong(3, nowMillis)
                // LIMIT applies after sorting by start time, so a limit of 3 yields the three
                // earliest matching programs; with fewer matches the list is shorter, possibly
                // empty.
                ps.setInt(4, limit)
                ps.executeQuery().use { rs ->
                    while (rs.next()) out.add(with(dao) { rs.readProgramRow(sourceType) })
                }
            }
            out
        }
        // The emit happens outside synchronized because emit can suspend, and Kotlin does not
        // allow a suspension point inside a synchronized block.
        collector.emit(list)
    }
}
