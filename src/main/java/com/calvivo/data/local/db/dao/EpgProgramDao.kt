/*
 * Guide programme rows per source: live reads by time window, per channel and by count, batch
 * inserts, and deletes by source, by channel or by end time.
 */
package com.calvivo.data.local.db.dao

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.Flow

interface EpgProgramDao {
    fun observeProgramsForSourceInWindow(
        sourceType: SourceType,
        windowStartMillis: Long,
        windowEndMillis: Long,
    ): Flow<List<EpgProgramEntity>>

    fun observeUpcomingProgramsForChannel(
        sourceType: SourceType,
        epgChannelId: String,
        nowMillis: Long,
        limit: Int,
    ): Flow<List<EpgProgramEntity>>

    fun observeProgramCount(sourceType: SourceType): Flow<Int>

    suspend fun insertProgramsBatch(programs: List<EpgProgramEntity>)

    suspend fun deleteProgramsBySource(sourceType: SourceType)

    suspend fun deleteProgramsForChannel(sourceType: SourceType, epgChannelId: String)

    suspend fun deleteExpiredPrograms(expiredBeforeMillis: Long)

    /** Clears the source's programmes, then inserts the new ones in chunks of 500. */
    suspend fun replaceProgramsForSource(sourceType: SourceType, programs: List<EpgProgramEntity>) {
        deleteProgramsBySource(sourceType)
        programs.chunked(500).forEach { insertProgramsBatch(it) }
    }
}
