/*
 * Removes EPG programs that end strictly before the cutoff, so a program ending exactly at the
 * cutoff stays. The notification runs after dbLock is released.
 */
package com.calvivo.data.local.db

/** `DELETE FROM epg_programs WHERE endTimeEpochMillis < ?` then notifies. */
internal fun SqliteJdbcAppDatabase.deleteExpiredPrograms(expiredBeforeMillis: Long) {
    synchronized(dbLock) {
        connection
            .prepareStatement("DELETE FROM epg_programs WHERE endTimeEpochMillis < ?")
            .use { ps ->
                ps.setLong(1, expiredBeforeMillis)
                ps.executeUpdate()
            }
    }
    notifyEpgChanged()
}
