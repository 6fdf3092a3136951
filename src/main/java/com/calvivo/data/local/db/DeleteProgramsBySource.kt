/*
 * Clears every EPG program of one source under dbLock. notifyEpgChanged then runs after the lock
 * is released, even when no rows matched.
 */
package com.calvivo.data.local.db

import com.calvivo.domain.model.SourceType

/** `DELETE FROM epg_programs WHERE sourceType = ?` then notifies. */
internal fun SqliteJdbcAppDatabase.deleteProgramsBySource(sourceType: SourceType) {
    synchronized(dbLock) {
        connection
            .prepareStatement("DELETE FROM epg_programs WHERE sourceType = ?")
            .use { ps ->
                ps.setString(1, sourceType.name)
                ps.executeUpdate()
            }
    }
    notifyEpgChanged()
}
