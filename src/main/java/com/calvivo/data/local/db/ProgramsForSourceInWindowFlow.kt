/*
 * Re-runs a windowed query for one source type on every upstream signal and emits the matching
 * programs, ordered by start time, as a new list. The query runs under the database lock, each row
 * is mapped by the EPG DAO's row reader, and the list is emitted after the lock is released.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType

import java.util.ArrayList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProgramsForSourceInWindowFlow(
  private val upstream: Flow<Any?>,
  private val database: SqliteJdbcAppDatabase,
  private val sourceType: SourceType,
  private val windowStartMillis: Long,
  private val windowEndMillis: Long,
  private val epgDao: EpgDaoImpl,
) : Flow<ArrayList<EpgProgramEntity>> {
  override suspend fun collect(collector: FlowCollector<ArrayList<EpgProgramEntity>>) {
    upstream.collect {
      val list = synchronized(database.dbLock) {
        val rows = ArrayList<EpgProgramEntity>()
        database.connection
          .prepareStatement(
            """
          SELECT id, sourceType, epgChannelId, title, subtitle, description,
                 category, iconUrl, startTimeEpochMillis, endTimeEpochMillis
          FROM epg_programs
          WHERE sourceType = ?
            AND endTimeEpochMillis > ?
            AND startTimeEpochMillis < ?
          ORDER BY startTimeEpochMillis ASC
          """.trimIndent()
          )
          .use { ps ->
            ps.setString(1, sourceType.name)
            // This is an overlap test, not containment: for window 1000–2000, a program from 900
            // to 1100 matches, while one ending exactly at 1000 does not.
            ps.setLong(2, windowStartMillis)
            ps.setLong(3, windowEndMillis)
            ps.executeQuery().use { rs ->
              while (rs.next()) {
                rows.add(with(epgDao) { rs.readProgramRow(sourceType) })
              }
            }
          }
        rows
      }
      collector.emit(list)
    }
  }
}
