/*
 * Writes the auto-play-last-channel flag into preferences being edited, replacing any earlier
 * value.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setAutoPlayLastChannel(enabled: Boolean) {
    this[SettingsDataStore.Keys.AUTO_PLAY_LAST_CHANNEL] = enabled
}
