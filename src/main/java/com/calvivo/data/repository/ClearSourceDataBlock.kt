/*
 * Deletes every channel and every EPG program that belong to one source type, channels first and
 * then programs.
 */
package com.calvivo.data.repository

import com.calvivo.domain.model.SourceType

internal class ClearSourceDataBlock(
    private val repository: IptvRepository,
    private val sourceType: SourceType
) {
    suspend operator fun invoke() {
        repository.channelDao.deleteChannelsBySource(sourceType)
        repository.epgProgramDao.deleteProgramsBySource(sourceType)
    }
}
