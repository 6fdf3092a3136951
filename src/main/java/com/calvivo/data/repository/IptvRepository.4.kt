/*
 * Runs the manual Guide 2 source sync on the IO dispatcher, one call at a time. Each call reads a
 * single settings snapshot, then either revokes the pushed config and clears the source, or hands
 * every Guide 2 setting to the shared guide sync routine. Progress and errors are published
 * through a state flow.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IptvRepository(
    private val settingsDataStore: SettingsDataStore
) {
    /**
     * Serialises manual syncs, so a revoke-and-clear can never interleave with a sync already
     * running; a concurrent caller suspends until the lock is free.
     */
    private val manualSyncMutex = Mutex()

    /**
     * Starts as Idle; the inactive-licence branch below sets it to Error directly, and otherwise
     * the sync routine receives it to update.
     */
    private val _manualSyncState = MutableStateFlow<SyncState>(SyncState.Idle)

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
                type = SourceType.MANUAL,
                syncStateFlow = _manualSyncState,
                providerMode = settings.guide2ProviderMode,
                guide2ErsatzAutoDiscovery = settings.guide2ErsatzAutoDiscovery,
                guide2ErsatzHost = settings.guide2ErsatzHost,
                guide2ErsatzPort = settings.guide2ErsatzPort,
                m3uUrl = settings.manualM3uUrl,
                xmlTvUrl = settings.manualXmlTvUrl,
                xtreamServerUrl = settings.guide2XtreamServerUrl,
                xtreamUsername = settings.guide2XtreamUsername,
                xtreamPassword = settings.guide2XtreamPassword,
                stalkerPortalUrl = settings.guide2StalkerPortalUrl,
                stalkerMacAddress = settings.guide2StalkerMacAddress,
                force = forceSubnetDiscovery,
                onErsatzDiscovered = { host, port -> settingsDataStore.updateGuide2ErsatzTvHost(host, port) },
                onSyncCompleted = { timestamp -> settingsDataStore.recordManualSync(timestamp) }
            )
        }
    }

}
