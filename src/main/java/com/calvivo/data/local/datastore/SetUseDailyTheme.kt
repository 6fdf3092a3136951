/*
 * Sets the daily-theme flag in preferences being edited.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setUseDailyTheme(enabled: Boolean) {
    this[SettingsDataStore.Keys.USE_DAILY_THEME] = enabled
    // The branding-preference key always receives the same value, so both keys match.
    this[SettingsDataStore.Keys.PREFER_DAILY_THEME_OVER_BRANDING] = enabled
}
