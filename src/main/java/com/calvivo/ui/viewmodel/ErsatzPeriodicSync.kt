/*
 * After the initial license verification, starts an ErsatzTV sync every six hours and checks the
 * source configuration again each time. The loop never returns, so only cancellation stops it.
 */
package com.calvivo.ui.viewmodel

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun MainTvViewModel.ersatzPeriodicSync(initialVerifyJob: Job) {
    // Aspetto la prima verifica licenza prima del sync ricorrente.
    initialVerifyJob.join()
    while (true) {
        // Sincronizzo ogni 6 ore
        delay(6 * 60 * 60 * 1000L) // 6 ore
        // Ogni 6 ore verifico di nuovo se la sorgente è configurata.
        if (repository.isErsatzSourceConfigured()) {
            repository.syncErsatzTvSource(false)
        }
    }
}
