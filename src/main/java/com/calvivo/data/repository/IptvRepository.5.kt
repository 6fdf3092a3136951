/*
 * Synchronizes one guide source into the Room database from one of four provider modes, publishing
 * progress, errors and the final counts through the given MutableStateFlow<SyncState>. Every
 * branch follows the same pattern. It first checks or resolves its endpoint, then replaces the
 * source's channels while keeping favorites, then loads programs. It records the sync time through
 * a callback and deletes programs against a cutoff one day in the past. A missing configuration
 * clears the source's data and returns early with an Error. Any exception thrown inside becomes an
 * Error that carries the mode's short badge.
 */
package com.calvivo.data.repository

import androidx.room.withTransaction
import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.data.local.db.AppDatabase
import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.local.db.dao.EpgProgramDao
import com.calvivo.data.network.discovery.ErsatzTvDiscoveryClient
import com.calvivo.data.network.provider.StalkerPortalClient
import com.calvivo.data.network.provider.XtreamCodesClient
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Owns no mutable state of its own: the database, DAOs and network clients are injected, and the
 * sync outcome is written only to the state flow the caller passes in.
 */
class IptvRepository
  constructor(
    private val database: AppDatabase,
    private val settingsDataStore: SettingsDataStore,
    private val discoveryClient: ErsatzTvDiscoveryClient,
    private val channelDao: ChannelDao,
    private val epgProgramDao: EpgProgramDao,
    private val xtreamCodesClient: XtreamCodesClient,
    private val stalkerPortalClient: StalkerPortalClient,
  ) {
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
                  .discoverServer(if (forceSubnetDiscovery) null else ersatzHost) { progressMsg ->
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
              // 500 and counted with the guide.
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

  }
