/*
 * Writes a batch of channels in one transaction under dbLock, rolls back and rethrows on any
 * failure, and notifies observers only after a successful commit.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.ChannelEntity

internal fun insertChannels(
    channels: List<ChannelEntity>,
    database: SqliteJdbcAppDatabase,
    channelDaoImpl: ChannelDaoImpl,
) {
    // Empty input returns before touching the database, so no version bump occurs.
    if (channels.isEmpty()) return
    synchronized(database.dbLock) {
        val prevAuto = database.connection.autoCommit
        database.connection.autoCommit = false
        try {
            channelDaoImpl.insertChannelsLocked(channels)
            database.connection.commit()
        } catch (t: Throwable) {
            runCatching { database.connection.rollback() }
            throw t
        } finally {
            runCatching { database.connection.autoCommit = prevAuto }
        }
    }
    database.notifyChannelsChanged()
}
