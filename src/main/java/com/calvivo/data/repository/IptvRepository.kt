/*
 * Gives the UI one entry point over the local database, the settings store and the HTTP clients
 * for each channel source type. Channel lists, counts and guide programs are passed straight
 * through as DAO flows, so screens update whenever rows change. Before playback,
 * resolvePlayableStreamUrl checks that the source is still allowed. It then sends custom stream
 * schemes to the matching provider client and probes plain HTTP playlists. The Ersatz and manual
 * sync states start Idle and are exposed only as read-only StateFlows.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.data.local.db.AppDatabase
import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.local.db.dao.EpgProgramDao
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.data.network.discovery.ErsatzTvDiscoveryClient
import com.calvivo.data.network.parser.M3uParser
import com.calvivo.data.network.parser.XmlTvParser
import com.calvivo.data.network.provider.StalkerPortalClient
import com.calvivo.data.network.provider.XtreamCodesClient
import com.calvivo.domain.model.SourceType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request

class IptvRepository(
    private val database: AppDatabase,
    private val settingsDataStore: SettingsDataStore,
    private val discoveryClient: ErsatzTvDiscoveryClient,
    private val httpClient: OkHttpClient,
    private val m3uParser: M3uParser = M3uParser(),
    private val xmlTvParser: XmlTvParser = XmlTvParser()
) {
    private val channelDao: ChannelDao = database.channelDao()
    private val epgProgramDao: EpgProgramDao = database.epgProgramDao()
    /**
     * Both provider clients reuse the injected OkHttpClient, so they share its connection pool and
     * interceptors.
     */
    private val xtreamCodesClient = XtreamCodesClient(httpClient)
    private val stalkerPortalClient = StalkerPortalClient(httpClient)

    private val shortEpgCache = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val stalkerEpgMutex = kotlinx.coroutines.sync.Mutex()

    private val ersatzSyncMutex = kotlinx.coroutines.sync.Mutex()
    private val manualSyncMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * The Ersatz and manual sources each have their own state, so one sync's progress never
     * overwrites the other's.
     */
    private val _ersatzSyncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val ersatzSyncState: StateFlow<SyncState> = _ersatzSyncState.asStateFlow()
    private val _manualSyncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val manualSyncState: StateFlow<SyncState> = _manualSyncState.asStateFlow()

    fun observeChannels(sourceType: SourceType): Flow<List<ChannelEntity>> {
        return channelDao.observeChannelsBySource(sourceType)
    }

    fun observeChannelCount(sourceType: SourceType): Flow<Int> {
        return channelDao.observeChannelCount(sourceType)
    }

    fun observeProgramsInWindow(
        sourceType: SourceType,
        windowStartMillis: Long,
        windowEndMillis: Long
    ): Flow<List<EpgProgramEntity>> {
        return epgProgramDao.observeProgramsForSourceInWindow(sourceType, windowStartMillis, windowEndMillis)
    }

    /**
     * The new flag is computed from the caller's copy of the channel, not the stored row, so a
     * stale entity writes the opposite of its own flag.
     */
    suspend fun toggleFavorite(channel: ChannelEntity) {
        channelDao.setFavorite(
            channelId = channel.channelId,
            sourceType = channel.sourceType,
            isFavorite = !channel.isFavorite
        )
    }

    /**
     * Runs on the IO dispatcher because the HLS probe makes a blocking execute() call.
     */
    suspend fun resolvePlayableStreamUrl(channel: ChannelEntity): String = withContext(Dispatchers.IO) {
        val settings = settingsDataStore.settingsFlow.first()

        // When the check fails, a non-manual source revokes every pushed config and clears the
        // Ersatz data, while a manual source revokes only its own config. error() then throws
        // IllegalStateException, so the caller never gets a URL.
        if (isPushedSourceExpiredOrInactive(settings, channel.sourceType)) {
            if (channel.sourceType != SourceType.MANUAL) {
                settingsDataStore.revokeAllPushedConfigs()
                clearErsatzSourceData()
            } else {
                settingsDataStore.revokePushedGuide2StalkerConfig()
                clearManualSourceData()
            }
            error("Licence ou appareil désactivé/expiré : accès à cette source désactivé.")
        }

        val raw = channel.streamUrl
        when {
            // The URL prefix picks the resolver, and any URL without a custom scheme goes through
            // the HLS probe.
            raw.startsWith("stalker-cmd://") -> stalkerPortalClient.resolvePlayableUrl(raw)
            raw.startsWith("xtream-series://") -> xtreamCodesClient.resolveSeriesPlayableUrl(raw)
            else -> resolveSingleSegmentHlsPlaylist(raw)
        }
    }

    /**
     * Certains flux Ersatz en mode "HLS direct" renvoient une playlist M3U8
     * ne contenant qu'un seul segment.
     *
     * Dans ce cas (un seul segment, chemin "/hls-direct/" ou durée EXTINF > 600 s),
     * on renvoie l'URL résolue de ce segment à la place de la playlist.
     *
     * Si la détection échoue, on garde l'URL d'origine.
     */
    private fun resolveSingleSegmentHlsPlaylist(raw: String): String {
        // Only HTTP(S) URLs whose lowercased path or query has one of these markers are fetched,
        // and all other URLs come back unchanged with no network call.
        val looksLikeHls = raw.startsWith("http", ignoreCase = true) &&
            (raw.lowercase().contains("/iptv/channel/") || raw.lowercase().contains("mode=hls-direct"))
        if (!looksLikeHls) return raw

        // Any exception, such as a timeout or a malformed URL, falls back to raw through
        // getOrDefault.
        return runCatching {
            // The derived client keeps the shared pool but uses its own short timeouts, so a slow
            // server cannot stall playback for long.
            val client = httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            client.newCall(Request.Builder().url(raw).get().build()).execute().use { response ->
                if (!response.isSuccessful) return raw
                val ct = (response.header("Content-Type") ?: "").lowercase()
                if ("mp2t" in ct || "video/" in ct) return raw // déjà un TS direct
                // Asks for 64 KiB and then reads a clone of whatever is buffered, so a short or
                // endless body is never read to its end.
                val body = response.body?.source()?.let { src ->
                    src.request(64L * 1024L)
                    src.buffer.clone().readUtf8()
                } ?: ""
                if (!body.trimStart().startsWith("#EXTM3U")) return raw
                val hasVariants = body.contains("#EXT-X-STREAM-INF")
                if (hasVariants) return raw // master playlist : laisser ExoPlayer gérer
                // Blank lines are dropped so that trailing newlines don't count as segment lines.
                val segmentLines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
                val nonComment = segmentLines.filter { !it.startsWith("#") }
                val durations = segmentLines
                    .filter { it.startsWith("#EXTINF:") }
                    .mapNotNull { it.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull() }
                // Example: the body "#EXTM3U / #EXTINF:3600.0, / seg.ts" gives one non-comment
                // line, and 3600 > 600, so the playlist counts as a single-segment stream.
                val isErsatzFakeLive = nonComment.size == 1 &&
                    (nonComment.first().contains("/hls-direct/") || (durations.maxOrNull() ?: 0.0) > 600.0)
                if (!isErsatzFakeLive) return raw
                val rawSegment = nonComment.first()
                val resolved = response.request.url.resolve(rawSegment)
                resolved?.toString() ?: raw
            }
        }.getOrDefault(raw)
    }

}
