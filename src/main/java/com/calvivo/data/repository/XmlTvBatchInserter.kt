/*
 * Writes each EPG program batch to the database and adds the batch size to a counter that the
 * caller shares and reads later.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.db.entity.EpgProgramEntity
import kotlin.jvm.internal.Ref

internal class XmlTvBatchInserter(
    private val repository: IptvRepository,
    private val insertedCount: Ref.IntRef
) {
    suspend operator fun invoke(batch: List<EpgProgramEntity>) {
        repository.epgProgramDao.insertProgramsBatch(batch)
        insertedCount.element += batch.size
    }
}
