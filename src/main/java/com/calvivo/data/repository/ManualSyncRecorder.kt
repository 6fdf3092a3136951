/*
 * Callable wrapper passing the given timestamp to the settings store's recordManualSync.
 */
package com.calvivo.data.repository

internal class ManualSyncRecorder(
    private val repository: IptvRepository
) {
    suspend operator fun invoke(now: Long) {
        repository.settingsDataStore.recordManualSync(now)
    }
}
