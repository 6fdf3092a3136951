/*
 * Reads and writes EPG program rows in the epg_programs table through one shared JDBC connection,
 * and serialises every statement on db.dbLock. Each observe method maps every emission of
 * db.epgVersion to a fresh query, so a collector gets a new list whenever the version changes. The
 * suspend writers run on Dispatchers.IO and increment epgVersion inside the lock once their
 * statement has finished, which is what makes the observers re-run.
 */
package com.calvivo.data.local.db

import androidx.room.Transaction

import com.calvivo.data.local.db.dao.EpgProgramDao
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType

import java.sql.ResultSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * SQLite-JDBC implementation of [EpgProgramDao] backed by [SqliteJdbcAppDatabase].
 *
 * This implementation uses `java.sql.*` directly — no Room query machinery —
 * but returns the same domain entity types as the Room DAO.
 *
 * ## Thread safety
 *
 * All SQLite-JDBC operations run under the database lock. Suspend writes are
 * wrapped in [withContext(Dispatchers.IO)]. Observe methods re-query on every
 * `epgVersion` emission and use `flowOn(Dispatchers.IO)` so the upstream query
 * executes on IO without blocking the collector's coroutine.
 */
internal class EpgDaoImpl(
    private val db: SqliteJdbcAppDatabase,
) : EpgProgramDao {

    // ── Reactive reads ────────────────────────────────────────────────────────

    override fun observeProgramsForSourceInWindow(
        sourceType: SourceType,
        windowStartMillis: Long,
        windowEndMillis: Long,
    ): Flow<List<EpgProgramEntity>> =
        db.epgVersion.map {
            // Taking the lock on every re-query keeps the read from interleaving with a writer on
            // the same connection; a writer holds the lock through its version bump, so the query
            // that bump triggers waits for the finished write.
            synchronized(db.dbLock) {
                val list = ArrayList<EpgProgramEntity>()
                db.connection.prepareStatement(
                    """
                    SELECT id, sourceType, epgChannelId, title, subtitle, description,
                           category, iconUrl, startTimeEpochMillis, endTimeEpochMillis
                    FROM epg_programs
                    WHERE sourceType = ?
                      AND startTimeEpochMillis < ?
                      AND endTimeEpochMillis > ?
                    ORDER BY epgChannelId ASC, startTimeEpochMillis ASC
                    """.trimIndent(),
                ).use { ps ->
                    ps.setString(1, sourceType.name)
                    // The bounds are crossed so the query selects every program that overlaps the
                    // window, with both ends exclusive: for a window of 1000..2000, a program
                    // 900..1100 matches (900 < 2000, 1100 > 1000), but 2000..2100 does not,
                    // because its start is not before the window end.
                    ps.setLong(2, windowEndMillis)
                    ps.setLong(3, windowStartMillis)
                    // readProgramRow skips column 2 and takes sourceType from the argument, which
                    // the WHERE clause makes equal to the stored name; rows arrive grouped by
                    // channel, then ordered by start time.
                    ps.executeQuery().use { rs ->
                        while (rs.next()) list.add(rs.readProgramRow(sourceType))
                    }
                }
                list
            }
        }.flowOn(Dispatchers.IO)

    /**
     * The work is handed to a dedicated Flow class, and passing this lets its collector call the
     * member extension readProgramRow. nowMillis is fixed here, so every later re-query still
     * filters against this same instant.
     */
    override fun observeUpcomingProgramsForChannel(
        sourceType: SourceType,
        epgChannelId: String,
        nowMillis: Long,
        limit: Int,
    ): Flow<List<EpgProgramEntity>> =
        ObserveUpcomingProgramsForChannelFlow(
            db.epgVersion, db, sourceType, epgChannelId, nowMillis, limit, this,
        ).flowOn(Dispatchers.IO)

    override fun observeProgramCount(sourceType: SourceType): Flow<Int> =
        db.epgVersion.map {
            synchronized(db.dbLock) {
                db.connection.prepareStatement(
                    "SELECT COUNT(*) FROM epg_programs WHERE sourceType = ?",
                ).use { ps ->
                    ps.setString(1, sourceType.name)
                    // COUNT(*) returns one row even when no program matches, so the count of 0
                    // normally comes from the query itself; the else branch covers only a result
                    // set that has no row.
                    ps.executeQuery().use { rs ->
                        if (rs.next()) rs.getInt(1) else 0
                    }
                }
            }
        }.flowOn(Dispatchers.IO)

    // ── Writes (suspend) ──────────────────────────────────────────────────────

    override suspend fun insertProgramsBatch(programs: List<EpgProgramEntity>) {
        // Blocking JDBC work moves to the IO pool, so the caller's dispatcher is not tied up while
        // the batch runs. The helper writes the batch in one transaction and then bumps the version.
        withContext(Dispatchers.IO) {
            insertProgramsBatch(programs, db)
        }
    }

    override suspend fun deleteProgramsBySource(sourceType: SourceType) {
        withContext(Dispatchers.IO) {
            synchronized(db.dbLock) {
                db.connection.prepareStatement(
                    "DELETE FROM epg_programs WHERE sourceType = ?",
                ).use { ps ->
                    ps.setString(1, sourceType.name)
                    ps.executeUpdate()
                }
                // The bump is unconditional, so observers re-query even when no row matched the
                // source.
                db.epgVersion.value++
            }
        }
    }

    override suspend fun deleteProgramsForChannel(sourceType: SourceType, epgChannelId: String) {
        withContext(Dispatchers.IO) {
            synchronized(db.dbLock) {
                db.connection.prepareStatement(
                    "DELETE FROM epg_programs WHERE sourceType = ? AND epgChannelId = ?",
                ).use { ps ->
                    ps.setString(1, sourceType.name)
                    ps.setString(2, epgChannelId)
                    ps.executeUpdate()
                }
                db.epgVersion.value++
            }
        }
    }

    override suspend fun deleteExpiredPrograms(expiredBeforeMillis: Long) {
        withContext(Dispatchers.IO) {
            synchronized(db.dbLock) {
                db.connection.prepareStatement(
                    "DELETE FROM epg_programs WHERE endTimeEpochMillis < ?",
                ).use { ps ->
                    ps.setLong(1, expiredBeforeMillis)
                    // The comparison is strict: with a cutoff of 5000, a program ending at 5000
                    // stays and one ending at 4999 is removed.
                    ps.executeUpdate()
                }
                db.epgVersion.value++
            }
        }
    }

    /**
     * Delegates unchanged to the default body declared on EpgProgramDao.
     */
    @Transaction
    override suspend fun replaceProgramsForSource(sourceType: SourceType, programs: List<EpgProgramEntity>) =
        super.replaceProgramsForSource(sourceType, programs)

    // ── Row mapper ────────────────────────────────────────────────────────────

    internal fun ResultSet.readProgramRow(sourceType: SourceType): EpgProgramEntity =
        EpgProgramEntity(
            id                   = getLong(1),
            sourceType           = sourceType,
            epgChannelId         = getString(3),
            title                = getString(4),
            subtitle             = getString(5),
            description          = getString(6),
            category             = getString(7),
            iconUrl              = getString(8),
            startTimeEpochMillis = getLong(9),
            endTimeEpochMillis   = getLong(10),
        )
}
