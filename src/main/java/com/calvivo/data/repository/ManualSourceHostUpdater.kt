/*
 * Callable wrapper that saves a host and port through the settings store's
 * updateGuide2ErsatzTvHost.
 */
package com.calvivo.data.repository

internal class ManualSourceHostUpdater(
    private val repository: IptvRepository
) {
    suspend operator fun invoke(host: String, port: Int) {
        repository.settingsDataStore.updateGuide2ErsatzTvHost(host, port)
    }
}
