/*
 * Callable wrapper that records the given time as an ErsatzTV sync in settings.
 */
package com.calvivo.data.repository

internal class ErsatzTvSyncRecorder(
    private val repository: IptvRepository
) {
    suspend operator fun invoke(now: Long) {
        repository.settingsDataStore.recordErsatzTvSync(now)
    }
}
