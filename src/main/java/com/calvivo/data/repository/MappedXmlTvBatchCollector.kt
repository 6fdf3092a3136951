/*
 * Appends each mapped EPG batch to a list the caller owns, rather than writing it to the database.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.db.entity.EpgProgramEntity

internal class MappedXmlTvBatchCollector(
    private val collected: ArrayList<EpgProgramEntity>
) {
    suspend operator fun invoke(batch: List<EpgProgramEntity>) {
        collected += batch
    }
}
