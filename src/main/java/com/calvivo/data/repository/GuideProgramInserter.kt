/*
 * Writes a fixed list of EPG programs through the repository's DAO, awaiting each suspending batch
 * insert before starting the next.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.db.entity.EpgProgramEntity

/**
 * Insert EPG program entities in batches of 500.
 */
internal class GuideProgramInserter(
    private val externalPrograms: List<EpgProgramEntity>,
    private val repository: IptvRepository
) {
    suspend operator fun invoke() {
        // The last batch may be smaller: 1,201 programs become 500, 500 and 201. An empty list
        // makes no DAO call.
        externalPrograms.chunked(500).forEach { batch ->
            repository.epgProgramDao.insertProgramsBatch(batch)
        }
    }
}
