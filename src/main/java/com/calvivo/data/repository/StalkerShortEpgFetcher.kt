/*
 * Fetches a short EPG for one live Stalker channel and stores it, at most once every ten minutes
 * for each channel. The repository's mutex serialises calls, so the cache check, the timestamp
 * write and the network fetch run as one unit. The portal URL and MAC address are read from
 * settings and chosen by the channel's source type.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

internal class StalkerShortEpgFetcher(
    private val channel: ChannelEntity,
    private val repository: IptvRepository
) {
    suspend operator fun invoke() {
        // VOD and series ids also contain the plain marker, so they must be excluded explicitly.
        val isStalkerChannel = channel.channelId.contains("_stalker_") &&
            !channel.channelId.contains("_stalker_vod_") &&
            !channel.channelId.contains("_stalker_series_")
        if (!isStalkerChannel) return

        repository.stalkerEpgMutex.withLock {
            val now = System.currentTimeMillis()
            val lastFetch = repository.shortEpgCache[channel.channelId] ?: 0L

            // Back-off de 10 minutes (600 000 ms) entre deux requêtes pour une même chaîne
            if (now - lastFetch < 600_000) return

            // The timestamp is stored before any request, so a failed, empty or skipped fetch
            // still waits out the full back-off.
            repository.shortEpgCache[channel.channelId] = now

            val settings = repository.settingsDataStore.settingsFlow.first()
            val (portalUrl, macAddress) = when (channel.sourceType) {
                SourceType.ERSATZ_TV -> settings.guide1StalkerPortalUrl to settings.guide1StalkerMacAddress
                SourceType.MANUAL -> settings.guide2StalkerPortalUrl to settings.guide2StalkerMacAddress
            }

            if (portalUrl.isBlank() || macAddress.isBlank()) return

            runCatching {
                // Falls back to the channel id when no EPG id is set.
                val targetEpgChannelId = channel.epgChannelId.ifBlank { channel.channelId }
                val epgList = repository.stalkerPortalClient.fetchShortEpgForChannel(
                    portalUrl = portalUrl,
                    macAddress = macAddress,
                    sourceType = channel.sourceType,
                    stalkerChannelId = channel.channelId,
                    targetEpgChannelId = targetEpgChannelId
                )
                if (epgList.isNotEmpty()) {
                    // The fresh list replaces the programmes stored under that channel's EPG id.
                    repository.epgProgramDao.deleteProgramsForChannel(channel.sourceType, epgList.first().epgChannelId)
                    repository.epgProgramDao.insertProgramsBatch(epgList)
                }
            }
        }
    }
}
