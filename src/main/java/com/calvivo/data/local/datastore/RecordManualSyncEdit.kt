/*
 * Returns a DataStore edit that writes the given timestamp to MANUAL_LAST_SYNC, replacing any
 * earlier value.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.calvivo.data.local.datastore.SettingsDataStore.Keys

internal fun recordManualSyncEdit(timestampMillis: Long): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[Keys.MANUAL_LAST_SYNC] = timestampMillis
}
