/*
 * Saves the Ersatz host, with surrounding whitespace trimmed, and the port as given, without any
 * range check.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setErsatzTvHost(host: String, port: Int) {
    this[SettingsDataStore.Keys.ERSATZ_HOST] = host.trim()
    this[SettingsDataStore.Keys.ERSATZ_PORT] = port
}
