/*
 * Swaps all channels of one source type for a new list in a single transaction and carries
 * favorite flags over by channelId. It then notifies listeners of the change.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType

internal class ReplaceChannelsPreservingFavorites(
    private val database: SqliteJdbcAppDatabase,
    private val channelDao: ChannelDaoImpl,
    private val sourceType: SourceType,
    private val newChannels: List<ChannelEntity>
) {
    operator fun invoke() {
        synchronized(database.dbLock) {
            val conn = database.connection
            val prevAutoCommit = conn.autoCommit
            conn.autoCommit = false
            try {
                // Remember favorites before deleting so the new rows keep their flag.
                val existingFavoriteIds = channelDao.queryFavoriteChannelIdsLocked(sourceType).toSet()
                conn.prepareStatement("DELETE FROM channels WHERE sourceType = ?").use { ps ->
                    ps.setString(1, sourceType.name)
                    ps.executeUpdate()
                }
                if (newChannels.isNotEmpty()) {
                    // Example: old favorites {a}, new channels a and b: a is inserted as a
                    // favorite and b is not, whatever flag the input carried.
                    val mapped = newChannels.map { c ->
                        c.copy(isFavorite = existingFavoriteIds.contains(c.channelId))
                    }
                    channelDao.insertChannelsLocked(mapped)
                }
                conn.commit()
            } catch (ex: Throwable) {
                // Rollback errors are swallowed so that the original exception is the one
                // rethrown.
                runCatching { conn.rollback() }
                throw ex
            } finally {
                runCatching { conn.autoCommit = prevAutoCommit }
            }
        }
        // Runs outside the lock and only after a successful commit, since an exception skips it.
        database.notifyChannelsChanged()
    }
}
