/*
 * Writes to the separate GUIDE2 keys, trimming the host and storing the port unchecked, as the
 * primary host setter does.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGuide2ErsatzTvHost(host: String, port: Int) {
    this[SettingsDataStore.Keys.GUIDE2_ERSATZ_HOST] = host.trim()
    this[SettingsDataStore.Keys.GUIDE2_ERSATZ_PORT] = port
}
