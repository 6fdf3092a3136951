/*
 * Stores and reads channel rows in a SQLite table through one shared JDBC connection, with rows
 * keyed by source type. Every statement runs while the database's dbLock is held. Every write
 * calls notifyChannelsChanged once the lock is released. Suspend methods move their work onto
 * Dispatchers.IO, and flows do the same with flowOn. Replacing a source's channels reads its
 * favorite ids, deletes the rows and reinserts them inside one lock hold, so favorites survive a
 * refresh.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.StreamProtocol
import java.sql.PreparedStatement
import java.sql.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SQLite-backed [ChannelDao]. Observing flows re-run their query each time the
 * database's channel version changes.
 *
 * The `...Locked()` helpers do not take `dbLock` themselves; callers hold it.
 */
internal class ChannelDaoImpl(private val database: SqliteJdbcAppDatabase) : ChannelDao {

    /**
     * Each emitted version triggers a full re-read. queryChannelsBySource takes dbLock itself, so
     * no lock is taken here. flowOn keeps the query off the collector's thread.
     */
    override fun observeChannelsBySource(sourceType: SourceType): Flow<List<ChannelEntity>> =
        database.channelsVersion.map { queryChannelsBySource(sourceType) }.flowOn(
            Dispatchers.IO)

    /**
     * This is the same read the observing flow performs, with the same row order.
     */
    override suspend fun getChannelsBySource(sourceType: SourceType): List<ChannelEntity> =
        withContext(Dispatchers.IO) {
            queryChannelsBySource(sourceType)
        }

    override suspend fun getFavoriteChannelIds(sourceType: SourceType): List<String> =
        withContext(Dispatchers.IO) {
            // The Locked helper expects its caller to hold dbLock, so the lock is taken here
            // around the call.
            synchronized(database.dbLock) {
                queryFavoriteChannelIdsLocked(sourceType)
            }
        }

    /**
     * Returns the ids of favorite rows for one source, in no particular order, or an empty list
     * when there are none. The caller must hold dbLock, as getFavoriteChannelIds and
     * replaceChannelsPreservingFavorites do.
     */
    internal fun queryFavoriteChannelIdsLocked(sourceType: SourceType): List<String> {
        val results = mutableListOf<String>()
        database.connection
            .prepareStatement(
                "SELECT channelId FROM channels " +
                    "WHERE sourceType = ? AND isFavorite = 1"
            )
            .use { ps: PreparedStatement ->
                ps.setString(1, sourceType.name)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        results.add(rs.getString(1))
                    }
                }
            }
        return results
    }

    /**
     * Re-counts on every channel version and takes the lock inline. A missing result row yields 0.
     */
    override fun observeChannelCount(sourceType: SourceType): Flow<Int> =
        database.channelsVersion.map {
            synchronized(database.dbLock) {
                database.connection
                    .prepareStatement("SELECT COUNT(*) FROM channels WHERE sourceType = ?")
                    .use { ps ->
                        ps.setString(1, sourceType.name)
                        ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
                    }
            }
        }.flowOn(
            Dispatchers.IO)

    /**
     * INSERT OR REPLACE overwrites any existing row whose key conflicts, so a repeated channel
     * acts as an update. An empty input returns before a statement is prepared. The caller must
     * hold dbLock.
     */
    internal fun insertChannelsLocked(channels: List<ChannelEntity>) {
        if (channels.isEmpty()) return
        database.connection
            .prepareStatement(
                "INSERT OR REPLACE INTO channels (\n" +
                    "    channelId, sourceType, epgChannelId, channelNumber, name,\n" +
                    "    logoUrl, groupTitle, streamUrl, streamProtocol, userAgent, isFavorite\n" +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            )
            .use { ps: PreparedStatement ->
                var count = 0
                for (ch in channels) {
                    ps.setString(1, ch.channelId)
                    ps.setString(2, ch.sourceType.name)
                    ps.setString(3, ch.epgChannelId)
                    // setInt cannot take null, so a missing number is bound as SQL NULL.
                    // queryChannelsBySource turns it back into null through wasNull.
                    if (ch.channelNumber != null) ps.setInt(4, ch.channelNumber)
                    else ps.setNull(4, Types.INTEGER)
                    ps.setString(5, ch.name)
                    ps.setString(6, ch.logoUrl)
                    ps.setString(7, ch.groupTitle)
                    ps.setString(8, ch.streamUrl)
                    ps.setString(9, ch.streamProtocol.name)
                    ps.setString(10, ch.userAgent)
                    // Booleans are stored as 0 or 1, and queryChannelsBySource reads any nonzero
                    // value as true.
                    ps.setInt(11, if (ch.isFavorite) 1 else 0)
                    ps.addBatch()
                    count++
                    // Flush in chunks of 500 rows
                    if (count % 500 == 0) ps.executeBatch()
                }
                // Sends the leftover partial chunk. The check skips this when count is an exact
                // multiple of 500, so no empty batch runs. For example, 1200 rows flush at 500 and
                // at 1000, then the last 200 go here.
                if (count % 500 != 0) ps.executeBatch()
            }
    }

    override suspend fun insertChannels(channels: List<ChannelEntity>) =
        withContext(Dispatchers.IO) {
            // One transaction for the whole batch; the helper notifies after the commit.
            insertChannels(channels, database, this@ChannelDaoImpl)
        }

    override suspend fun replaceChannelsPreservingFavorites(
        sourceType: SourceType,
        newChannels: List<ChannelEntity>,
    ) = withContext(Dispatchers.IO) {
        // The delete and reinsert run in one transaction, and each new row is a favorite exactly
        // when its channelId was one before.
        ReplaceChannelsPreservingFavorites(database, this@ChannelDaoImpl, sourceType, newChannels)()
    }

    override suspend fun deleteChannelsBySource(sourceType: SourceType) =
        withContext(Dispatchers.IO) {
            synchronized(database.dbLock) {
                database.connection
                    .prepareStatement("DELETE FROM channels WHERE sourceType = ?")
                    .use { ps ->
                        ps.setString(1, sourceType.name)
                        ps.executeUpdate()
                    }
            }
            // The notification runs even when no rows were deleted.
            database.notifyChannelsChanged()
        }

    override suspend fun setFavorite(channelId: String, sourceType: SourceType, isFavorite: Boolean) =
        withContext(Dispatchers.IO) {
            synchronized(database.dbLock) {
                database.connection
                    .prepareStatement(
                        "UPDATE channels SET isFavorite = ? " +
                            "WHERE channelId = ? AND sourceType = ?"
                    )
                    .use { ps ->
                        ps.setInt(1, if (isFavorite) 1 else 0)
                        ps.setString(2, channelId)
                        ps.setString(3, sourceType.name)
                        // No rows change when the id and source pair does not exist, and the
                        // notification still follows.
                        ps.executeUpdate()
                    }
            }
            database.notifyChannelsChanged()
        }

    /**
     * Unlike the Locked helpers, this method takes dbLock itself. Rows come back with favorites
     * first, then numbered channels in number order, then unnumbered ones, with ties broken by
     * name. For example, an unnumbered favorite 'Z' comes before a non-favorite channel 1.
     */
    internal fun queryChannelsBySource(sourceType: SourceType): List<ChannelEntity> {
        val results = mutableListOf<ChannelEntity>()
        synchronized(database.dbLock) {
            database.connection
                .prepareStatement(
                    "SELECT channelId, sourceType, epgChannelId, channelNumber, name,\n" +
                        "       logoUrl, groupTitle, streamUrl, streamProtocol, userAgent, isFavorite\n" +
                        "FROM channels\n" +
                        "WHERE sourceType = ?\n" +
                        "ORDER BY isFavorite DESC,\n" +
                        "         CASE WHEN channelNumber IS NULL THEN 1 ELSE 0 END,\n" +
                        "         channelNumber ASC,\n" +
                        "         name ASC"
                )
                .use { ps: PreparedStatement ->
                    ps.setString(1, sourceType.name)
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0
                            // apart from a missing number.
                            val chNum = rs.getInt(4).let { if (rs.wasNull()) null else it }
                            // Unknown protocol names fall back to HTTP
                            val proto = runCatching { StreamProtocol.valueOf(rs.getString(9)) }
                                .getOrDefault(StreamProtocol.HTTP)
                            results += ChannelEntity(
                                rs.getString(1),
                                sourceType,
                                rs.getString(3),
                                chNum,
                                rs.getString(5),
                                rs.getString(6),
                                rs.getString(7),
                                rs.getString(8),
                                proto,
                                rs.getString(10),
                                rs.getInt(11) != 0,
                            )
                        }
                    }
                }
        }
        return results
    }
}
