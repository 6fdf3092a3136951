/*
 * Turns each upstream signal into a fresh count of stored programs for one source type, queried
 * under the database lock and emitted after the lock is released.
 */
package com.calvivo.data.local.db

import com.calvivo.domain.model.SourceType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProgramCountFlow(
  private val upstream: Flow<Any?>,
  private val database: SqliteJdbcAppDatabase,
  private val sourceType: SourceType,
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    upstream.collect {
      val count = synchronized(database.dbLock) {
        database.connection
          .prepareStatement(
            "SELECT COUNT(*) FROM epg_programs WHERE sourceType = ?"
          )
          .use { ps ->
            ps.setString(1, sourceType.name)
            // The 0 fallback covers a result with no row.
            ps.executeQuery().use { rs ->
              if (rs.next()) rs.getInt(1) else 0
            }
          }
      }
      collector.emit(count)
    }
  }
}
