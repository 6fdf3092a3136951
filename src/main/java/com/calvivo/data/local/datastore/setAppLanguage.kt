/*
 * Stores the language code exactly as given, with no trimming or validation.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppLanguage(languageCode: String) {
    this[SettingsDataStore.Keys.APP_LANGUAGE] = languageCode
}
