/*
 * Builds a DataStore edit that applies the JSON payload to the guide-two fields (guide1Fields =
 * false), storing applyGuidePayloadInPrefs's result in changed once it runs.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal fun SettingsDataStore.applyPushedGuide2StalkerConfigEdit(
    changed: Ref.BooleanRef,
    legacyObj: JSONObject
): suspend (MutablePreferences) -> Unit = { prefs ->
    changed.element = applyGuidePayloadInPrefs(prefs, legacyObj, guide1Fields = false)
}
