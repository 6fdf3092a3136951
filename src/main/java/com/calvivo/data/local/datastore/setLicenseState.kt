/*
 * Writes a whole license verification result into preferences in one pass, normalizing the URL,
 * serial and date text while keeping the other values as supplied.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLicenseState(
    serverUrl: String,
    serialNumber: String,
    isActive: Boolean,
    isSuspended: Boolean,
    customerName: String,
    maxDevices: Int,
    usedDevices: Int,
    startsAt: String,
    expiresAt: String,
    validityLabel: String,
    statusMessage: String,
    verifiedAtMillis: Long
) {
    // Trims whitespace, then strips every trailing slash, so " host/api// " is stored as
    // "host/api".
    this[SettingsDataStore.Keys.LICENSE_SERVER_URL] =
        serverUrl.trim().trimEnd('/')
    // For example, " ab-12 " is stored as "AB-12", so the same serial always has one stored form.
    this[SettingsDataStore.Keys.LICENSE_SERIAL_NUMBER] =
        serialNumber.trim().uppercase()
    this[SettingsDataStore.Keys.LICENSE_IS_ACTIVE] = isActive
    this[SettingsDataStore.Keys.LICENSE_IS_SUSPENDED] = isSuspended
    // The customer name and status message are stored untrimmed, unlike the date and label fields.
    this[SettingsDataStore.Keys.LICENSE_CUSTOMER_NAME] = customerName
    this[SettingsDataStore.Keys.LICENSE_MAX_DEVICES] = maxDevices
    this[SettingsDataStore.Keys.LICENSE_USED_DEVICES] = usedDevices
    this[SettingsDataStore.Keys.LICENSE_STARTS_AT] = startsAt.trim()
    this[SettingsDataStore.Keys.LICENSE_EXPIRES_AT] = expiresAt.trim()
    this[SettingsDataStore.Keys.LICENSE_VALIDITY_LABEL] = validityLabel.trim()
    this[SettingsDataStore.Keys.LICENSE_STATUS_MESSAGE] = statusMessage
    // Milliseconds value supplied by the caller; it is not taken from the clock here.
    this[SettingsDataStore.Keys.LICENSE_LAST_VERIFIED] = verifiedAtMillis
}
