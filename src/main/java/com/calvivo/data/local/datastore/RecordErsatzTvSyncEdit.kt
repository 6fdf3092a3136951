/*
 * Returns a DataStore edit that writes the given timestamp to ERSATZ_LAST_SYNC, replacing any
 * earlier value.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.calvivo.data.local.datastore.SettingsDataStore.Keys

internal fun recordErsatzTvSyncEdit(timestampMillis: Long): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[Keys.ERSATZ_LAST_SYNC] = timestampMillis
}
