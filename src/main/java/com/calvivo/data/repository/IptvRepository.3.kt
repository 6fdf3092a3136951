/*
 * Keeps the app's two guide sources in step with their configured providers and serves cached EPG
 * data. Each check first reads the current settings snapshot. It then drops sources that a licence
 * pushed but that are no longer active or in their date window. The ErsatzTV sync runs under a
 * mutex and reports progress through a state flow. Stalker short EPG is refetched only when the
 * cached current program is stale, and it replaces that channel's cached programs.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IptvRepository(
    private val ersatzTvDiscoveryService: ErsatzTvDiscoveryService,
    private val ersatzTvLinkResolver: ErsatzTvLinkResolver,
    private val xtreamCodesApi: XtreamCodesApi,
    private val stalkerPortalApi: StalkerPortalApi,
    private val xtreamM3uParser: XtreamM3uParser,
    private val xmltvParser: XmltvParser,
    private val stalkerTsParser: StalkerTsParser,
    private val channelDao: ChannelDao,
    private val epgProgramDao: EpgProgramDao,
    private val syncMetadataDao: SyncMetadataDao,
    private val settingsDataStore: SettingsDataStore,
) {
    /**
     * Held for the whole ErsatzTV sync so that two calls, such as a manual and a forced-discovery
     * one, never clear or write the same source data at once.
     */
    private val ersatzSyncMutex = Mutex()
    /**
     * Starts Idle and is handed to syncGuideSource, which updates it; the pushed-source guard sets
     * Error here directly.
     */
    private val _ersatzSyncState = kotlinx.coroutines.flow.MutableStateFlow<SyncState>(SyncState.Idle)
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
        settings: com.calvivo.data.local.datastore.AppSettings,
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
     * Returns the cached list, a freshly fetched list, or an empty list for channels that are not
     * manual Stalker channels.
     */
    suspend fun fetchStalkerShortEpgIfNeeded(channel: ChannelEntity): Any {
        return withContext(Dispatchers.IO) {
            if (channel.sourceType != SourceType.MANUAL.name ||
                channel.sourceMode != "STALKER_PORTAL"
            ) {
                return@withContext emptyList<Any>()
            }

            val sourceType = SourceType.valueOf(channel.sourceType)
            val now = System.currentTimeMillis()
            val cachedPrograms = epgProgramDao.getProgramsForChannel(channel.id, sourceType)
            val currentCachedProgram = cachedPrograms.firstOfProgramOrNull(now)
            // Fresh means either no cached program is picked for now, or it was synced under
            // 600,000 ms ago. For example, a sync 9 minutes ago gives 540,000 ms, so the cache is
            // returned.
            val cacheIsFresh =
                currentCachedProgram == null ||
                    (now - currentCachedProgram.lastSyncedAt) < 10L * 60L * 1_000L

            if (cacheIsFresh) return@withContext cachedPrograms
            if (channel.streamId <= 0) return@withContext cachedPrograms

            val settings = settingsDataStore.settingsFlow.first()
            // Only a user-set Stalker provider is queried; a licence-pushed Guide 2 keeps whatever
            // is cached.
            if (settings.guide2ProviderMode != ProviderMode.STALKER_PORTAL || settings.guide2PushedByLicense) {
                return@withContext cachedPrograms
            }

            // Session and fetch failures are swallowed, so the caller falls back to the cache
            // instead of seeing an error.
            val accessToken = runCatching { stalkerPortalApi.ensureSession() }.getOrNull()
            if (accessToken.isNullOrBlank()) return@withContext cachedPrograms

            val payload =
                runCatching { stalkerPortalApi.fetchShortEpg(channel.streamId, limit = 6) }
                    .getOrNull()
                    .orEmpty()

            // A missing "js" array becomes an empty list rather than null.
            val programs =
                payload
                    .optJSONArray("js")
                    .orEmpty()
                    .mapStalkerShortEpgPrograms(
                        channelId = channel.id,
                        sourceType = sourceType,
                        syncedAt = System.currentTimeMillis(),
                    )

            // The channel's rows are cleared before the insert, so old programs never mix with new
            // ones. If the fetch produced nothing, the cache is left empty.
            epgProgramDao.clearForChannel(channel.id, sourceType)
            if (programs.isNotEmpty()) {
                epgProgramDao.insertProgramsBatch(programs)
            }
            programs
        }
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
                // Passes Guide 1 settings and ErsatzTV-specific resolver and discovery lambdas.
                // The external EPG URL is trimmed first.
                syncGuideSource(
                    sourceType = SourceType.ERSATZ_TV,
                    syncState = _ersatzSyncState,
                    providerMode = currentSettings.guide1ProviderMode,
                    autoDiscoveryEnabled = currentSettings.ersatzTvAutoDiscovery,
                    configuredHost = currentSettings.ersatzTvHost,
                    port = currentSettings.ersatzTvPort,
                    m3uUrl = currentSettings.guide1M3uUrl,
                    xmltvUrl = currentSettings.guide1XmlTvUrl,
                    xtreamServerUrl = currentSettings.guide1XtreamServerUrl,
                    xtreamUsername = currentSettings.guide1XtreamUsername,
                    xtreamPassword = currentSettings.guide1XtreamPassword,
                    stalkerPortalUrl = currentSettings.guide1StalkerPortalUrl,
                    stalkerMacAddress = currentSettings.guide1StalkerMacAddress,
                    forceSubnetDiscovery = forceSubnetDiscovery,
                    externalEpgUrl = currentSettings.ersatzExternalEpgUrl.trim(),
                    externalEpgMappings = currentSettings.parsedErsatzExternalEpgMappings(),
                    resolveEndpoint = { host, port -> ersatzTvLinkResolver.resolveBestEndpoint(host, port) },
                    discoverEndpoint = { allowSubnetScanFallback -> ersatzTvDiscoveryService.discoverErsatzTvEndpoint(allowSubnetScanFallback = allowSubnetScanFallback) },
                )
            }
        }
    }

}
