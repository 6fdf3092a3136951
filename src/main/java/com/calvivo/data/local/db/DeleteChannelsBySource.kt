/*
 * Deletes every channel row of one source while holding dbLock, then signals channel observers
 * after releasing the lock.
 */
package com.calvivo.data.local.db

import com.calvivo.domain.model.SourceType

internal fun deleteChannelsBySource(
    database: SqliteJdbcAppDatabase,
    sourceType: SourceType,
) {
    synchronized(database.dbLock) {
        database.connection.prepareStatement("DELETE FROM channels WHERE sourceType = ?").use { ps ->
            ps.setString(1, sourceType.name)
            ps.executeUpdate()
        }
    }
    database.notifyChannelsChanged()
}
