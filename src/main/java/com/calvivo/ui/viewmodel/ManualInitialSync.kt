/*
 * Follows the same steps for the manual source: wait for the license verification, do nothing
 * unless the state is Idle, then sync if a source is configured.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.repository.SyncState
import kotlinx.coroutines.Job

internal suspend fun MainTvViewModel.manualInitialSync(initialVerifyJob: Job) {
    // Attendi la prima verifica licenza.
    initialVerifyJob.join()
    if (repository.manualSyncState.value !is SyncState.Idle) return
    if (repository.isManualSourceConfigured()) {
        // Stesso schema del sync iniziale di ErsatzTV
        repository.syncManualSource(false)
    }
}
