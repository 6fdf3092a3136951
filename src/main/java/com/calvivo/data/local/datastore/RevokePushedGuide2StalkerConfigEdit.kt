/*
 * Builds an edit that revokes the guide-two settings through revokeGuideInPrefs and sets wasPushed
 * to its result when run.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun SettingsDataStore.revokePushedGuide2StalkerConfigEdit(
    wasPushed: Ref.BooleanRef
): suspend (MutablePreferences) -> Unit = { prefs ->
    wasPushed.element = revokeGuideInPrefs(prefs, guide1Fields = false)
}
