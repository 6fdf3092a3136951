package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * Revoca ambas guías y borra el branding en una sola escritura DataStore.
 */
internal fun SettingsDataStore.revokeAllPushedConfigsEdit(
    g1Revoked: Ref.BooleanRef,
    g2Revoked: Ref.BooleanRef
): suspend (MutablePreferences) -> Unit = { prefs ->
    g1Revoked.element = revokeGuideInPrefs(prefs, guide1Fields = true)
    g2Revoked.element = revokeGuideInPrefs(prefs, guide1Fields = false)
    clearBrandingInPrefs(prefs)
}
