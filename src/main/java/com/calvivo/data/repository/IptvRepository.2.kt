/*
 * Clears and inspects stored channel rows for two sources, ERSATZ_TV and MANUAL, and checks
 * whether the first guide's provider settings are complete. Each source has its own mutex and its
 * own sync-state flow, so clearing one source never waits on the other. A clear deletes that
 * source's rows in a transaction and then resets the matching state to Idle. The checks read a
 * single snapshot from the DAO or the settings flow and do not keep observing.
 */
package com.calvivo.data.repository

import androidx.room.withTransaction
import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.data.local.db.AppDatabase
import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.network.provider.StalkerPortalClient
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IptvRepository(
    private val database: AppDatabase,
    private val settingsDataStore: SettingsDataStore,
    private val channelDao: ChannelDao,
    private val stalkerPortalClient: StalkerPortalClient,
) {
    /**
     * Locks are per source, so clears of the same source run one at a time.
     */
    private val ersatzSyncMutex = Mutex()
    private val manualSyncMutex = Mutex()
    private val _ersatzSyncState = MutableStateFlow<SyncState>(SyncState.Idle)
    private val _manualSyncState = MutableStateFlow<SyncState>(SyncState.Idle)

    private suspend fun clearSourceData(sourceType: SourceType) {
        withContext(Dispatchers.IO) {
            // Portal sessions are dropped before the rows are deleted, whichever source is being
            // cleared.
            stalkerPortalClient.clearSessions()
            database.withTransaction {
                channelDao.deleteChannelsBySource(sourceType)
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

}
