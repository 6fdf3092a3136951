/*
 * Callable wrapper that saves a host and port as the ErsatzTV host in the repository's settings
 * store.
 */
package com.calvivo.data.repository

// ─── Settings Updates ──────────────────────────────────────────────────────────
internal class ErsatzTvHostUpdater(
    private val repository: IptvRepository
) {
    suspend operator fun invoke(host: String, port: Int) {
        repository.settingsDataStore.updateErsatzTvHost(host, port)
    }
}
