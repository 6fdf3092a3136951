/*
 * Unlinks this device from its license: with a non-blank serial it first tries to notify a server,
 * then always clears local sources, resets the stored license to demo defaults and reports success
 * through the repository's action state.
 */
package com.calvivo.data.repository

import org.json.JSONObject

class DeactivateCurrentDevice(
    private val serial: String,
    private val repository: LicenseRepository,
) {
    suspend operator fun invoke() {
        // A blank serial skips the server call and goes straight to the local reset.
        if (serial.isNotBlank()) {
            // Best-effort server notification; any failure is ignored and the local reset still happens.
            runCatching {
                val bodyJson =
                    JSONObject().apply {
                        put("serial_number", serial)
                        put("device_id", repository.deviceId)
                    }
                repository.postToAvailableServer("/api/v1/license/deactivate", bodyJson)
            }
        }
        repository.revokeAllPushedAndClearSources()
        // Empty serial plus cleared dates leave the settings unactivated.
        repository.settingsDataStore.updateLicenseState(
            serverUrl = "http://activation.service.example:8080",
            serialNumber = "",
            isActive = false,
            customerName = "",
            maxDevices = 0,
            usedDevices = 0,
            message = "Poste désactivé. Version Démo active (limitée à 2 canaux dans la liste).",
            startsAt = "",
            expiresAt = "",
            validityLabel = "",
            lastVerifiedEpochMillis = 0L,
        )
        repository._actionState.value =
            LicenseActionState.Success("Ce poste a été dissocié du numéro de série. Mode Démo actif (2 canaux).")
    }
}
