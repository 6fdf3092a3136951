/*
 * Turns each change signal from an upstream Long flow into a fresh channel count for one source
 * type, which is queried under the database lock and passed downstream.
 */
package com.calvivo.data.local.db

import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelCountCollector(
    private val downstream: FlowCollector<Int>,
    private val database: SqliteJdbcAppDatabase,
    private val sourceType: SourceType
) : FlowCollector<Long> {
    // The upstream value only signals a change; the count is queried again each time.
    override suspend fun emit(value: Long) {
        val count = synchronized(database.dbLock) {
            database.connection.prepareStatement("SELECT COUNT(*) FROM channels WHERE sourceType = ?").use { ps ->
                ps.setString(1, sourceType.name)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.getInt(1) else 0
                }
            }
        }
        // Emitting after the synchronized block keeps the lock free while downstream runs.
        downstream.emit(count)
    }
}
