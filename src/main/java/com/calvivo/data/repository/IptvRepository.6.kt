/*
 * Downloads IPTV data over HTTP with the shared OkHttpClient and turns it into entities. An M3U
 * playlist is streamed into M3uParser, and an XMLTV guide is streamed into XmlTvParser, whose
 * batches are gathered into one list. Stored channels are read through ChannelDao and ordered in
 * memory. The public suspend functions move to Dispatchers.IO, but the private helpers call the
 * blocking execute(), so they must run off the main thread.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.data.network.parser.M3uParser
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.data.network.parser.XmlTvParser
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Repository covering downloading and parsing M3U playlists,
 * reading channels from the database, and fetching external XMLTV guide data.
 */
class IptvRepository(
    private val httpClient: OkHttpClient,
    private val m3uParser: M3uParser,
    private val xmlTvParser: XmlTvParser,
    private val channelDao: ChannelDao
) {

    /**
     * A non-2xx status or a missing body throws IllegalStateException. The response is closed by
     * use in every case, and the parsed list is returned from inside both use blocks.
     */
    private fun downloadAndParseM3u(url: String, sourceType: SourceType): List<ChannelEntity> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "CalviVo/1.4 (Android TV)")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code} sur $url")
            }
            val body = response.body ?: throw IllegalStateException("Réponse M3U vide")
            return body.byteStream().use { stream ->
                m3uParser.parse(stream, sourceType)
            }
        }
    }

    suspend fun getChannelsBySource(sourceType: SourceType): List<ChannelEntity> = withContext(Dispatchers.IO) {
        // Sorting is by sortOrder, then by name when sortOrder ties: (2,"B"), (1,"Z"), (2,"A")
        // becomes Z, A, B.
        channelDao.getChannelsBySource(sourceType).sortedWith(
            compareBy<ChannelEntity> { it.sortOrder }.thenBy { it.name }
        )
    }

    suspend fun fetchExternalXmlTvChannels(xmlUrl: String): List<XmlTvChannelInfo> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO so the network read never blocks the caller's thread.
        readExternalXmlTvChannels(xmlUrl, this@IptvRepository)
    }

    // Téléchargement en streaming : pas de ByteArray intermédiaire, le fichier n'est jamais entièrement en RAM.
    private suspend fun downloadMappedExternalXmlTvPrograms(
        url: String,
        sourceType: SourceType,
        channelIdRemap: Map<String, List<String>>
    ): List<EpgProgramEntity> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "CalviVo/1.7 (Windows PC)")
            .get()
            .build()

        // Pré-alloue une capacité initiale pour éviter les resizes répétés
        val collected = ArrayList<EpgProgramEntity>(1024)

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code} sur XMLTV externe $url")
            }
            val body = response.body ?: throw IllegalStateException("Réponse XMLTV externe vide")
            // Each batch the parser emits is appended at once, so only parsed entities accumulate.
            body.byteStream().use { stream ->
                xmlTvParser.parseStreaming(
                    inputStream = stream,
                    sourceType = sourceType,
                    maxPastHours = 500,
                    channelIdRemap = channelIdRemap,
                    onBatch = { batch -> collected.addAll(batch) }
                )
            }
        }
        // If the parser never calls onBatch, the returned list is empty.
        return collected
    }

}
