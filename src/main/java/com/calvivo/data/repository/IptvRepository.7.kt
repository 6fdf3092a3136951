/*
 * Downloads an XMLTV guide and stores its programs in the Room database. The response body is
 * streamed through the parser in batches, which are inserted within the transaction that first
 * clears the source's old programs. A helper publishes progress messages to a sync state flow.
 */
package com.calvivo.data.repository

import androidx.room.withTransaction
import com.calvivo.data.local.db.AppDatabase
import com.calvivo.data.local.db.dao.EpgProgramDao
import com.calvivo.data.network.parser.XmlTvParser
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request

class IptvRepository(
    private val database: AppDatabase,
    private val xmlTvParser: XmlTvParser,
    private val epgProgramDao: EpgProgramDao,
    private val httpClient: OkHttpClient
) {
    /**
     * Downloads an XMLTV guide, replaces the programs of [sourceType] in one transaction
     * and returns the number of inserted programs.
     */
    private suspend fun downloadAndSaveXmlTv(
        url: String,
        sourceType: SourceType,
        excludeChannelIds: Set<String> = emptySet()
    ): Int {
        // execute() below sends this GET synchronously on the calling thread.
        val request = Request.Builder().url(url).header("User-Agent", "CalviVo/1.4 (Android TV)").get().build()

        // use closes the response on every exit, including the exceptions thrown below.
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code} sur XMLTV $url")
            val body = response.body ?: throw IllegalStateException("Réponse XMLTV vide")

            // Holder the chunk callback adds to; chunks of 500, 500 and 120 leave 1120.
            val insertedCount = Ref.IntRef()
            // If parsing or an insert throws, the transaction rolls back, keeping the source's
            // previous programs.
            database.withTransaction {
                epgProgramDao.deleteProgramsBySource(sourceType)

                body.byteStream().use { inputStream ->
                    xmlTvParser.parseStreaming(
                        input = inputStream,
                        sourceType = sourceType,
                        chunkSize = 500,
                        excludeChannelIds = excludeChannelIds,
                        onChunkParsed = { programs ->
                            epgProgramDao.insertProgramsBatch(programs)
                            insertedCount.element += programs.size
                        }
                    )
                }
            }
            insertedCount.element
        }
    }

    private fun syncGuideSourceProgress(_syncState: MutableStateFlow<SyncState>, progressMsg: String) {
        // Overwrites the current value, so collectors see only the latest message.
        _syncState.value = SyncState.Discovering(progressMsg)
    }
}
