/*
 * Writes a list of EPG programs as one transaction under the database lock, sending every row
 * through a single prepared statement batch, then signals EPG observers once the lock is released.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.EpgProgramEntity

internal suspend fun insertProgramsBatch(programs: List<EpgProgramEntity>, database: SqliteJdbcAppDatabase) {
  // Empty input returns before taking the lock, so no transaction runs and no change is signalled.
  if (programs.isEmpty()) return
  synchronized(database.dbLock) {
    val prevAuto = database.connection.autoCommit
    // With autocommit off, the whole batch commits or rolls back together; the previous mode is
    // kept so finally can restore it.
    database.connection.autoCommit = false
    try {
      database.connection
        .prepareStatement(
          """
          INSERT OR REPLACE INTO epg_programs (
              sourceType, epgChannelId, title, subtitle, description,
              category, iconUrl, startTimeEpochMillis, endTimeEpochMillis
          ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
          """.trimIndent()
        )
        .use { ps ->
          for (p in programs) {
            ps.setString(1, p.sourceType.name)
            ps.setString(2, p.epgChannelId)
            ps.setString(3, p.title)
            ps.setString(4, p.subtitle)
            ps.setString(5, p.description)
            ps.setString(6, p.category)
            ps.setString(7, p.iconUrl)
            ps.setLong(8, p.startTimeEpochMillis)
            ps.setLong(9, p.endTimeEpochMillis)
            ps.addBatch()
          }
          ps.executeBatch()
        }
      database.connection.commit()
    } catch (e: Throwable) {
      // A failed rollback must not hide the original error
      runCatching { database.connection.rollback() }
      throw e
    } finally {
      database.connection.autoCommit = prevAuto
    }
  }
  // Reached only after a successful commit and outside the lock; a thrown error skips it.
  database.notifyEpgChanged()
}
