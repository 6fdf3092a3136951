/*
 * Sealed set of license-action states, so a when over them needs no else branch; all but Idle
 * carry a message.
 */
package com.calvivo.data.repository

/** State for license management actions */
sealed interface LicenseActionState {
    data object Idle : LicenseActionState
    data class Processing(val message: String) : LicenseActionState
    data class Success(val message: String) : LicenseActionState
    data class Error(val errorMessage: String) : LicenseActionState
}
