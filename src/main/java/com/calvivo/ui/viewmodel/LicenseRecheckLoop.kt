/*
 * Waits for the initial license verification, then checks the license with the server every 60
 * seconds until the coroutine is cancelled.
 */
package com.calvivo.ui.viewmodel

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun MainTvViewModel.licenseRecheckLoop(initialVerifyJob: Job) {
    // CONTEXT: Lo faccio partire solo dopo la prima verifica.
    initialVerifyJob.join()
    while (true) {
        // Controllo la licenza in background ogni 60 secondi
        delay(60_000L)
        licenseRepository.verifyLicenseWithServer(true)
    }
}
