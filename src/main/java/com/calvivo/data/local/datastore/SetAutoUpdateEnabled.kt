/*
 * Writes the auto-update flag into preferences being edited, replacing any earlier value.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoUpdateEnabled(enabled: Boolean) {
    this[SettingsDataStore.Keys.AUTO_UPDATE_ENABLED] = enabled
}
