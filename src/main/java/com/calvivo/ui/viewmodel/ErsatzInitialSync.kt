/*
 * Runs one ErsatzTV sync after the initial license verification finishes. It skips the sync when
 * the ErsatzTV sync state is anything other than Idle, or when no ErsatzTV source is configured.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.repository.SyncState
import kotlinx.coroutines.Job

internal suspend fun MainTvViewModel.ersatzInitialSync(initialVerifyJob: Job) {
    // Faccio partire questa coroutine solo dopo la prima verifica licenza.
    initialVerifyJob.join()
    // Non avvio un altro sync se lo stato non è Idle
    if (repository.ersatzSyncState.value !is SyncState.Idle) {
        return
    }
    // Sync ErsatzTV solo se la sorgente è configurata
    if (repository.isErsatzSourceConfigured()) {
        // Sincronizzazione automatica senza forzare
        repository.syncErsatzTvSource(false)
    }
}
