/*
 * Gives the UI one entry point over the local database, the settings store and the HTTP clients
 * for each channel source type. Channel lists, counts and guide programs are passed straight
 * through as DAO flows, so screens update whenever rows change. Before playback,
 * resolvePlayableStreamUrl checks that the source is still allowed. It then sends custom stream
 * schemes to the matching provider client and probes plain HTTP playlists. The Ersatz and manual
 * sync states start Idle and are exposed only as read-only StateFlows.
 */
package com.calvivo.data.repository

import androidx.room.withTransaction
import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.data.local.db.AppDatabase
import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.local.db.dao.EpgProgramDao
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.data.network.discovery.ErsatzTvDiscoveryClient
import com.calvivo.data.network.parser.M3uParser
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.data.network.parser.XmlTvParser
import com.calvivo.data.network.provider.StalkerPortalClient
import com.calvivo.data.network.provider.XtreamCodesClient
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

class IptvRepository(
    private val database: AppDatabase,
    internal val settingsDataStore: SettingsDataStore,
    private val discoveryClient: ErsatzTvDiscoveryClient,
    internal val httpClient: OkHttpClient,
    private val m3uParser: M3uParser = M3uParser(),
    internal val xmlTvParser: XmlTvParser = XmlTvParser()
) {
    internal val channelDao: ChannelDao = database.channelDao()
    internal val epgProgramDao: EpgProgramDao = database.epgProgramDao()
    /**
     * Both provider clients reuse the injected OkHttpClient, so they share its connection pool and
     * interceptors.
     */
    private val xtreamCodesClient = XtreamCodesClient(httpClient)
    internal val stalkerPortalClient = StalkerPortalClient(httpClient)

    internal val shortEpgCache = java.util.concurrent.ConcurrentHashMap<String, Long>()
    internal val stalkerEpgMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Locks are per source, so clears of the same source run one at a time.
     */
    /**
     * Held for the whole ErsatzTV sync so that two calls, such as a manual and a forced-discovery
     * one, never clear or write the same source data at once.
     */
    private val ersatzSyncMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * Serialises manual syncs, so a revoke-and-clear can never interleave with a sync already
     * running; a concurrent caller suspends until the lock is free.
     */
    private val manualSyncMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * The Ersatz and manual sources each have their own state, so one sync's progress never
     * overwrites the other's.
     */
    /**
     * Starts Idle and is handed to syncGuideSource, which updates it; the pushed-source guard sets
     * Error here directly.
     */
    private val _ersatzSyncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val ersatzSyncState: StateFlow<SyncState> = _ersatzSyncState.asStateFlow()
    /**
     * Starts as Idle; the inactive-licence branch below sets it to Error directly, and otherwise
     * the sync routine receives it to update.
     */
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

    /*
     * Clears and inspects stored channel rows for two sources, ERSATZ_TV and MANUAL, and checks
     * whether the first guide's provider settings are complete. Each source has its own mutex and its
     * own sync-state flow, so clearing one source never waits on the other. A clear deletes that
     * source's rows in a transaction and then resets the matching state to Idle. The checks read a
     * single snapshot from the DAO or the settings flow and do not keep observing.
     */

    private suspend fun clearSourceData(sourceType: SourceType) {
        withContext(Dispatchers.IO) {
            // Portal sessions are dropped before the rows are deleted, whichever source is being
            // cleared.
            stalkerPortalClient.clearSessions()
            database.withTransaction {
                ClearSourceDataBlock(this@IptvRepository, sourceType)()
            }
            // Any source other than MANUAL resets the ersatz state.
            if (sourceType == SourceType.MANUAL) {
                _manualSyncState.value = SyncState.Idle
            } else {
                _ersatzSyncState.value = SyncState.Idle
            }
        }
    }

    suspend fun clearErsatzSourceData() {
        ersatzSyncMutex.withLock {
            clearSourceData(SourceType.ERSATZ_TV)
        }
    }

    suspend fun clearManualSourceData() {
        manualSyncMutex.withLock {
            clearSourceData(SourceType.MANUAL)
        }
    }

    /**
     * True when the source has channel rows.
     */
    suspend fun hasErsatzChannels(): Boolean = withContext(Dispatchers.IO) {
        // first() takes the current count from the observing query, so a count of zero returns
        // false.
        channelDao.observeChannelCount(SourceType.ERSATZ_TV).first() > 0
    }

    suspend fun hasManualChannels(): Boolean = withContext(Dispatchers.IO) {
        channelDao.observeChannelCount(SourceType.MANUAL).first() > 0
    }

    /**
     * True when the settings for the selected provider mode are filled in and the pushed
     * source is neither expired nor inactive.
     */
    suspend fun isErsatzSourceConfigured(): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsDataStore.settingsFlow.first()
        // This check runs first, so an expired or inactive source counts as unconfigured even when
        // its settings are complete.
        if (isPushedSourceExpiredOrInactive(settings, SourceType.ERSATZ_TV)) {
            return@withContext false
        }
        // The exhaustive when is the result. For example, ERSATZ_TV with auto discovery on passes
        // even with a blank host.
        when (settings.guide1ProviderMode) {
            ProviderMode.ERSATZ_TV -> settings.ersatzTvAutoDiscovery || settings.ersatzTvHost.isNotBlank()
            ProviderMode.M3U_XMLTV -> settings.guide1M3uUrl.isNotBlank()
            ProviderMode.XTREAM_CODES ->
                settings.guide1XtreamServerUrl.isNotBlank() && settings.guide1XtreamUsername.isNotBlank()
            ProviderMode.STALKER_PORTAL ->
                settings.guide1StalkerPortalUrl.isNotBlank() && settings.guide1StalkerMacAddress.isNotBlank()
        }
    }

    /*
     * Keeps the app's two guide sources in step with their configured providers and serves cached EPG
     * data. Each check first reads the current settings snapshot. It then drops sources that a licence
     * pushed but that are no longer active or in their date window. The ErsatzTV sync runs under a
     * mutex and reports progress through a state flow. Stalker short EPG is refetched at most every
     * 10 minutes per channel, and it replaces that channel's cached programs.
     */

    /**
     * A pushed manual source that has expired counts as not configured, whatever URLs are stored.
     */
    suspend fun isManualSourceConfigured(): Boolean = withContext(Dispatchers.IO) {
        val settings = settingsDataStore.settingsFlow.first()
        if (isPushedSourceExpiredOrInactive(settings, SourceType.MANUAL)) return@withContext false
        when (settings.guide2ProviderMode) {
            ProviderMode.M3U_XMLTV -> settings.manualM3uUrl.isNotBlank()
            ProviderMode.XTREAM_CODES -> settings.guide2XtreamServerUrl.isNotBlank() && settings.guide2XtreamUsername.isNotBlank()
            ProviderMode.STALKER_PORTAL -> settings.guide2StalkerPortalUrl.isNotBlank() && settings.guide2StalkerMacAddress.isNotBlank()
            // Auto discovery alone is enough for ErsatzTV, because no host has to be typed in.
            ProviderMode.ERSATZ_TV -> settings.guide2ErsatzAutoDiscovery || settings.guide2ErsatzHost.isNotBlank()
        }
    }

    // Dates are compared as ISO yyyy-MM-dd strings.
    private fun isPushedSourceExpiredOrInactive(
        settings: AppSettings,
        sourceType: SourceType,
    ): Boolean {
        // Guide 1 maps to ERSATZ_TV and Guide 2 to MANUAL; sources the user entered by hand are
        // never blocked here.
        val isPushed = when (sourceType) {
            SourceType.ERSATZ_TV -> settings.guide1PushedByLicense
            SourceType.MANUAL -> settings.guide2PushedByLicense
        }
        if (!isPushed) return false
        if (!settings.isLicenseActive) return true
        val today = java.time.LocalDate.now().toString()
        // take(10) keeps just the date part of a longer timestamp. Zero-padded fixed-width dates
        // sort as strings in the same order as in time. A bound shorter than 10 characters, such
        // as a blank one, is ignored.
        val startsAt = settings.licenseStartsAt.trim().take(10)
        val expiresAt = settings.licenseExpiresAt.trim().take(10)
        if (startsAt.length >= 10 && today < startsAt) return true
        if (expiresAt.length >= 10 && today > expiresAt) return true
        return false
    }

    /**
     * Fetches the short EPG of a live Stalker channel, at most once every 10 minutes per channel,
     * and replaces that channel's cached programs.
     */
    suspend fun fetchStalkerShortEpgIfNeeded(channel: ChannelEntity) = withContext(Dispatchers.IO) {
        StalkerShortEpgFetcher(channel, this@IptvRepository)()
    }

    suspend fun syncErsatzTvSource(forceSubnetDiscovery: Boolean = false) {
        withContext(Dispatchers.IO) {
            ersatzSyncMutex.withLock {
                val currentSettings = settingsDataStore.settingsFlow.first()
                // An inactive pushed Guide 1 has its data wiped and gets an error state instead of
                // a sync.
                if (isPushedSourceExpiredOrInactive(currentSettings, SourceType.ERSATZ_TV)) {
                    clearSourceData(SourceType.ERSATZ_TV)
                    _ersatzSyncState.value = SyncState.Error("Licence ou appareil désactivé/expiré : source poussée Guide 1 désactivée.")
                    return@withContext
                }
                // Passes Guide 1 settings and the callbacks that save a discovered host and the sync time.
                // The external EPG URL is trimmed first.
                syncGuideSource(
                    sourceType = SourceType.ERSATZ_TV,
                    stateFlow = _ersatzSyncState,
                    mode = currentSettings.guide1ProviderMode,
                    autoDiscovery = currentSettings.ersatzTvAutoDiscovery,
                    ersatzHost = currentSettings.ersatzTvHost,
                    ersatzPort = currentSettings.ersatzTvPort,
                    m3uUrl = currentSettings.guide1M3uUrl,
                    xmlTvUrl = currentSettings.guide1XmlTvUrl,
                    xtreamServerUrl = currentSettings.guide1XtreamServerUrl,
                    xtreamUsername = currentSettings.guide1XtreamUsername,
                    xtreamPassword = currentSettings.guide1XtreamPassword,
                    stalkerPortalUrl = currentSettings.guide1StalkerPortalUrl,
                    stalkerMacAddress = currentSettings.guide1StalkerMacAddress,
                    forceSubnetDiscovery = forceSubnetDiscovery,
                    externalEpgUrl = currentSettings.ersatzExternalEpgUrl.trim(),
                    externalEpgMappings = currentSettings.parsedErsatzExternalEpgMappings(),
                    onUpdateDiscoveredErsatzHost = ErsatzTvHostUpdater(this@IptvRepository)::invoke,
                    onRecordSyncTimestamp = ErsatzTvSyncRecorder(this@IptvRepository)::invoke,
                )
            }
        }
    }

    /*
     * Runs the manual Guide 2 source sync on the IO dispatcher, one call at a time. Each call reads a
     * single settings snapshot, then either revokes the pushed config and clears the source, or hands
     * every Guide 2 setting to the shared guide sync routine. Progress and errors are published
     * through a state flow.
     */

    // Syncs the manual (Guide 2) source; when the licence or device is inactive, the pushed
    // config is revoked and the source data cleared instead.
    suspend fun syncManualSource(forceSubnetDiscovery: Boolean = false): Unit = withContext(Dispatchers.IO) {
        manualSyncMutex.withLock {
            // Reads only the current value, so every field passed below comes from the same
            // settings state.
            val settings = settingsDataStore.settingsFlow.first()
            if (isPushedSourceExpiredOrInactive(settings, SourceType.MANUAL)) {
                settingsDataStore.revokePushedGuide2StalkerConfig()
                clearSourceData(SourceType.MANUAL)
                _manualSyncState.value = SyncState.Error(
                    "Licence ou appareil désactivé/expiré : accès à la source Guide 2 désactivé."
                )
                // Leaves the whole IO block; withLock releases the mutex on this exit.
                return@withContext
            }
            // The callbacks persist any discovered Ersatz endpoint and the completion timestamp
            // back into settings.
            syncGuideSource(
                sourceType = SourceType.MANUAL,
                stateFlow = _manualSyncState,
                mode = settings.guide2ProviderMode,
                autoDiscovery = settings.guide2ErsatzAutoDiscovery,
                ersatzHost = settings.guide2ErsatzHost,
                ersatzPort = settings.guide2ErsatzPort,
                m3uUrl = settings.manualM3uUrl,
                xmlTvUrl = settings.manualXmlTvUrl,
                xtreamServerUrl = settings.guide2XtreamServerUrl,
                xtreamUsername = settings.guide2XtreamUsername,
                xtreamPassword = settings.guide2XtreamPassword,
                stalkerPortalUrl = settings.guide2StalkerPortalUrl,
                stalkerMacAddress = settings.guide2StalkerMacAddress,
                forceSubnetDiscovery = forceSubnetDiscovery,
                externalEpgUrl = "",
                externalEpgMappings = emptyMap(),
                onUpdateDiscoveredErsatzHost = ManualSourceHostUpdater(this@IptvRepository)::invoke,
                onRecordSyncTimestamp = ManualSyncRecorder(this@IptvRepository)::invoke
            )
        }
    }

    /*
     * Synchronizes one guide source into the Room database from one of four provider modes, publishing
     * progress, errors and the final counts through the given MutableStateFlow<SyncState>. Every
     * branch follows the same pattern. It first checks or resolves its endpoint, then replaces the
     * source's channels while keeping favorites, then loads programs. It records the sync time through
     * a callback and deletes programs against a cutoff one day in the past. A missing configuration
     * clears the source's data and returns early with an Error. Any exception thrown inside becomes an
     * Error that carries the mode's short badge.
     */

    // Equals 24 × 60 × 60 × 1000. Every branch passes now minus this value to
    // deleteExpiredPrograms, so with now = 1_000_000_000_000 the cutoff is 999_913_600_000.
    private val DAY_MS = 86_400_000L

    // Persisting the discovered host and the sync time is left to the two callbacks.
    // forceSubnetDiscovery has a default but sits mid-list, so callers that omit it must name
    // every argument after it.
    private suspend fun syncGuideSource(
      sourceType: SourceType,
      stateFlow: MutableStateFlow<SyncState>,
      mode: ProviderMode,
      autoDiscovery: Boolean,
      ersatzHost: String,
      ersatzPort: Int,
      m3uUrl: String,
      xmlTvUrl: String,
      xtreamServerUrl: String,
      xtreamUsername: String,
      xtreamPassword: String,
      stalkerPortalUrl: String,
      stalkerMacAddress: String,
      forceSubnetDiscovery: Boolean = false,
      externalEpgUrl: String,
      externalEpgMappings: Map<String, String>,
      onUpdateDiscoveredErsatzHost: suspend (String, Int) -> Unit,
      onRecordSyncTimestamp: suspend (Long) -> Unit,
    ) {
      try {
        when (mode) {
          ProviderMode.ERSATZ_TV -> {
            val targetPort = ersatzPort
            var targetHost: String? = null

            // Discovery runs when it is enabled, when it is forced, or when no host is configured.
            // Otherwise the manual host is checked before anything is downloaded.
            if (autoDiscovery || forceSubnetDiscovery || ersatzHost.isBlank()) {
              stateFlow.value = SyncState.Discovering("Recherche d'ErsatzTV sur le port $targetPort...")
              // A forced scan passes null instead of the configured host as the hint. Each
              // progress message from the client replaces the Discovering state.
              val server =
                discoveryClient
                  .discoverServer(if (forceSubnetDiscovery) null else ersatzHost, targetPort) { progressMsg ->
                    stateFlow.value = SyncState.Discovering(progressMsg)
                  }
              if (server != null) {
                targetHost = server.host
                onUpdateDiscoveredErsatzHost(targetHost, server.port)
              } else {
                stateFlow.value = SyncState.Error("Aucun serveur ErsatzTV trouvé sur le port $targetPort (LAN).")
                return
              }
            } else {
              targetHost = ersatzHost
              // Validation rapide de l'hôte manuel
              val isValid = discoveryClient.verifyErsatzTvEndpoint(targetHost, targetPort)
              if (!isValid) {
                stateFlow.value = SyncState.Error("Serveur ErsatzTV injoignable sur $targetHost:$targetPort")
                return
              }
            }

            val resolvedM3u = "http://${targetHost}:$targetPort/iptv/channels.m3u"
            val resolvedXml = "http://${targetHost}:$targetPort/iptv/xmltv.xml"

            stateFlow.value = SyncState.Syncing("Téléchargement M3U ErsatzTV ($targetHost:$targetPort)...")
            val channels = downloadAndParseM3u(resolvedM3u, sourceType)
            // Channels are stored before the guide is fetched, so a later guide failure still
            // leaves the new channel list in place.
            channelDao.replaceChannelsPreservingFavorites(sourceType, channels)

            stateFlow.value = SyncState.Syncing("Mise à jour du guide XMLTV ErsatzTV...")
            // The external EPG merge applies only to the ERSATZ_TV source, and only when both a
            // URL and at least one mapping exist.
            val progCount =
              if (sourceType == SourceType.ERSATZ_TV && externalEpgUrl.isNotBlank() && externalEpgMappings.isNotEmpty()) {
                // Remap : xmlId → channelIds, keyed by externalXmlId for O(1) lookup
                val xmlToChannelsMap = mutableMapOf<String, MutableList<String>>()
                // The mappings are inverted so one external id can feed several channels;
                // {"a"→"x", "b"→"x"} becomes x→[a, b].
                externalEpgMappings.forEach { (channelId, xmlId) ->
                  xmlToChannelsMap.getOrPut(xmlId) { mutableListOf() }.add(channelId)
                }

                stateFlow.value = SyncState.Syncing("Téléchargement EPG externe (${externalEpgMappings.size} chaînes)...")
                // If the external download throws, the result falls back to an empty list, which
                // routes to the plain ErsatzTV guide below.
                val externalPrograms =
                  runCatching {
                    downloadMappedExternalXmlTvPrograms(externalEpgUrl, sourceType, xmlToChannelsMap)
                  }.getOrDefault(emptyList())

                if (externalPrograms.isNotEmpty()) {
                  // On injecte le guide ErsatzTV en exceptant les chaînes déjà mappées
                  stateFlow.value = SyncState.Syncing("Fusion EPG ErsatzTV + EPG externe (${externalPrograms.size} programmes)...")
                  // Mapped channels are excluded from the ErsatzTV guide so that they receive only
                  // external programs.
                  val ersatzProgCount =
                    downloadAndSaveXmlTv(resolvedXml, sourceType, excludeChannelIds = externalEpgMappings.keys)
                  // Sauvegarde externe
                  database.withTransaction {
                    // The batches are capped at 500 inside one transaction; 1200 programs are
                    // inserted as 500, 500 and 200.
                    externalPrograms.chunked(500).forEach { batch -> epgProgramDao.insertProgramsBatch(batch) }
                  }
                  ersatzProgCount + externalPrograms.size
                } else {
                  downloadAndSaveXmlTv(resolvedXml, sourceType)
                }
              } else {
                downloadAndSaveXmlTv(resolvedXml, sourceType)
              }

            // The timestamp is recorded first, and pruning then uses the same instant.
            val now = System.currentTimeMillis()
            onRecordSyncTimestamp(now)
            epgProgramDao.deleteExpiredPrograms(now - DAY_MS)

            stateFlow.value = SyncState.Success(channels.size, progCount, "ErsatzTV $targetHost:$targetPort")
          }
          ProviderMode.M3U_XMLTV -> {
            val resolvedM3u = m3uUrl.trim()
            val resolvedXml = xmlTvUrl.trim()
            // An empty M3U URL wipes the source's stored data, so channels from an earlier
            // configuration do not linger.
            if (resolvedM3u.isEmpty()) {
              clearSourceData(sourceType)
              stateFlow.value = SyncState.Error("Aucune URL M3U configurée.")
              return
            }
            stateFlow.value = SyncState.Syncing("Téléchargement de la liste M3U...")
            val channels = downloadAndParseM3u(resolvedM3u, sourceType)
            channelDao.replaceChannelsPreservingFavorites(sourceType, channels)

            var progCount = 0
            // The XMLTV URL is optional; when it is blank, no guide is loaded and the program
            // count stays 0.
            if (resolvedXml.isNotEmpty()) {
              stateFlow.value = SyncState.Syncing("Mise à jour du guide XMLTV...")
              progCount = downloadAndSaveXmlTv(resolvedXml, sourceType)
            }

            val now = System.currentTimeMillis()
            onRecordSyncTimestamp(now)
            epgProgramDao.deleteExpiredPrograms(now - DAY_MS)

            stateFlow.value = SyncState.Success(channels.size, progCount, "M3U/XMLTV")
          }
          ProviderMode.XTREAM_CODES -> {
            val resolvedHost = xtreamServerUrl.trim()
            val user = xtreamUsername.trim()
            // Only the host and the username are required; the password is passed through as
            // given, even if blank.
            if (resolvedHost.isEmpty() || user.isEmpty()) {
              clearSourceData(sourceType)
              stateFlow.value = SyncState.Error("Serveur ou identifiants Xtream Codes manquants.")
              return
            }
            stateFlow.value = SyncState.Syncing("Connexion à Xtream Codes API (Direct + VOD + Séries)...")
            val xtRes =
              xtreamCodesClient.fetchAllContent(
                resolvedHost,
                user,
                xtreamPassword,
                sourceType,
              )

            channelDao.replaceChannelsPreservingFavorites(sourceType, xtRes.channels)

            var progCount = 0
            // A guide failure is swallowed here, leaving progCount at 0 while the channels already
            // saved are kept.
            runCatching {
              stateFlow.value = SyncState.Syncing("Téléchargement EPG XMLTV Xtream Codes...")
              val xmlTvUrl = xtreamCodesClient.buildXmlTvUrl(resolvedHost, user, xtreamPassword)
              progCount = downloadAndSaveXmlTv(xmlTvUrl, sourceType)
            }

            // Insertion des métadonnées VOD/Vidéothèque ramenées par l'API
            if (xtRes.metadataPrograms.isNotEmpty()) {
              // VOD and series metadata returned by the API are stored as programs in batches of
              // 500 and counted with the guide. Those left by the last sync (kept when xmltv.php
              // fails) are deleted first, so each item keeps one entry.
              xtRes.metadataPrograms.map { it.epgChannelId }.toSet().forEach { epgProgramDao.deleteProgramsForChannel(sourceType, it) }
              xtRes.metadataPrograms.chunked(500).forEach { batch -> epgProgramDao.insertProgramsBatch(batch) }
              progCount += xtRes.metadataPrograms.size
            }

            val now = System.currentTimeMillis()
            onRecordSyncTimestamp(now)
            epgProgramDao.deleteExpiredPrograms(now - DAY_MS)

            stateFlow.value = SyncState.Success(xtRes.channels.size, progCount, "Xtream API")
          }
          ProviderMode.STALKER_PORTAL -> {
            val portal = stalkerPortalUrl.trim()
            val mac = stalkerMacAddress.trim()
            if (portal.isEmpty() || mac.isEmpty()) {
              clearSourceData(sourceType)
              stateFlow.value = SyncState.Error("URL du portail Stalker ou adresse MAC manquante.")
              return
            }

            stateFlow.value = SyncState.Syncing("Handshake Stalker Portal ($mac) — Direct + VOD + Séries...")
            val res =
              stalkerPortalClient.fetchChannelsAndEpg(
                portal,
                mac,
                sourceType,
              )

            // Settings may have changed while the portal was being fetched
            val recheck = settingsDataStore.settingsFlow.first()
            // ERSATZ_TV reads the guide1 settings; every other source type reads the guide2
            // settings.
            val currentMode = if (sourceType == SourceType.ERSATZ_TV) recheck.guide1ProviderMode else recheck.guide2ProviderMode
            val currentPortal =
              (if (sourceType == SourceType.ERSATZ_TV) recheck.guide1StalkerPortalUrl else recheck.guide2StalkerPortalUrl).trim()
            val currentMac =
              (if (sourceType == SourceType.ERSATZ_TV) recheck.guide1StalkerMacAddress else recheck.guide2StalkerMacAddress).trim()

            // Any change in mode, portal or MAC (compared case-insensitively), or an expired or
            // inactive pushed source, discards the fetched data and clears the source. No Success
            // or Error is published, so the last Syncing message remains.
            if (currentMode != ProviderMode.STALKER_PORTAL ||
              !currentPortal.equals(portal, ignoreCase = true) ||
              !currentMac.equals(mac, ignoreCase = true) ||
              isPushedSourceExpiredOrInactive(recheck, sourceType)
            ) {
              clearSourceData(sourceType)
              return
            }

            val now = System.currentTimeMillis()

            stateFlow.value = SyncState.Syncing("Enregistrement (${res.channels.size} chaînes / VOD & ${res.programs.size} fiches)...")
            // One transaction covers the channel replacement, the wipe of this source's programs,
            // the batched insert and the pruning, so readers never see a half-replaced guide.
            database.withTransaction {
              channelDao.replaceChannelsPreservingFavorites(sourceType, res.channels)
              epgProgramDao.deleteProgramsBySource(sourceType)
              res.programs.chunked(500).forEach { batch -> epgProgramDao.insertProgramsBatch(batch) }
              epgProgramDao.deleteExpiredPrograms(now - DAY_MS)
            }

            // Here the timestamp is recorded only after the transaction commits.
            onRecordSyncTimestamp(now)
            stateFlow.value = SyncState.Success(res.channels.size, res.programs.size, "Stalker MAG ($mac)")
          }
        }
      } catch (e: Exception) {
        // The message uses the exception's localized message, or its class name when that message
        // is null.
        stateFlow.value = SyncState.Error("Erreur (${mode.shortBadge}) : ${e.localizedMessage ?: e.javaClass.simpleName}")
      }
    }

    /*
     * Downloads IPTV data over HTTP with the shared OkHttpClient and turns it into entities. An M3U
     * playlist is streamed into M3uParser, and an XMLTV guide is streamed into XmlTvParser, whose
     * batches are gathered into one list. Stored channels are read through ChannelDao and ordered in
     * memory. The public suspend functions move to Dispatchers.IO, but the private helpers call the
     * blocking execute(), so they must run off the main thread.
     */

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
        // Sorting is by channel number (missing numbers last), then by name when numbers tie:
        // (2,"B"), (1,"Z"), (2,"A") becomes Z, A, B.
        channelDao.getChannelsBySource(sourceType).sortedWith(ThenByNameComparator(ChannelNumberComparator()))
    }

    suspend fun fetchExternalXmlTvChannels(xmlUrl: String): List<XmlTvChannelInfo> = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO so the network read never blocks the caller's thread.
        ExternalXmlTvChannelsFetcher(xmlUrl, this@IptvRepository)()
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
                    rawInputStream = stream,
                    sourceType = sourceType,
                    maxPastHours = 500,
                    channelIdRemap = channelIdRemap,
                    onBatchReady = { batch -> collected.addAll(batch) }
                )
            }
        }
        // If the parser never calls onBatch, the returned list is empty.
        return collected
    }

    /*
     * Downloads an XMLTV guide and stores its programs in the Room database. The response body is
     * streamed through the parser in batches, which are inserted within the transaction that first
     * clears the source's old programs. A helper publishes progress messages to a sync state flow.
     */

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

            // Counter the chunk callback adds to; chunks of 500, 500 and 120 leave 1120.
            var insertedCount = 0
            // If parsing or an insert throws, the transaction rolls back, keeping the source's
            // previous programs.
            database.withTransaction {
                epgProgramDao.deleteProgramsBySource(sourceType)

                body.byteStream().use { inputStream ->
                    xmlTvParser.parseStreaming(
                        rawInputStream = inputStream,
                        sourceType = sourceType,
                        batchSize = 500,
                        excludeChannelIds = excludeChannelIds,
                        onBatchReady = { programs ->
                            epgProgramDao.insertProgramsBatch(programs)
                            insertedCount += programs.size
                        }
                    )
                }
            }
            insertedCount
        }
    }

    private fun syncGuideSourceProgress(_syncState: MutableStateFlow<SyncState>, progressMsg: String) {
        // Overwrites the current value, so collectors see only the latest message.
        _syncState.value = SyncState.Discovering(progressMsg)
    }
}
