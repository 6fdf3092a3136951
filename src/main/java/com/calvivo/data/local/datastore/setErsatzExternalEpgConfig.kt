/*
 * Saves the external EPG XML URL and its mapping object together in the same preferences edit.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

internal fun MutablePreferences.setErsatzExternalEpgConfig(xmlUrl: String, jsonObj: JSONObject) {
    // The URL is trimmed; the mappings object is serialized to a JSON string, because preferences
    // cannot hold a JSONObject.
    this[SettingsDataStore.Keys.ERSATZ_EXTERNAL_EPG_URL] = xmlUrl.trim()
    this[SettingsDataStore.Keys.ERSATZ_EXTERNAL_EPG_MAPPINGS_JSON] = jsonObj.toString()
}
