/*
 * Builds one DataStore edit that writes every guide-two provider setting from a manual save. Most
 * values go to GUIDE2_ keys, but the M3U and XMLTV URLs go to MANUAL_M3U_URL and MANUAL_XMLTV_URL.
 * Text fields are trimmed except the password and MAC. It always clears GUIDE2_PUSHED_BY_LICENSE
 * and sets GUIDE2_MANUALLY_SAVED.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.calvivo.data.local.datastore.SettingsDataStore.Keys
import com.calvivo.domain.model.ProviderMode

/**
 * Like the guide-one edit, it writes all fields for every mode, not just the fields for the chosen
 * one.
 */
internal fun saveGuide2ConfigEdit(
    mode: ProviderMode,
    autoDiscovery: Boolean,
    ersatzHost: String,
    ersatzPort: Int,
    m3uUrl: String,
    xmlTvUrl: String,
    xtreamServerUrl: String,
    xtreamUsername: String,
    xtreamPassword: String,
    stalkerPortalUrl: String,
    finalMac: String
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[Keys.GUIDE2_PROVIDER_MODE] = mode.name
    prefs[Keys.GUIDE2_ERSATZ_AUTO_DISCOVERY] = autoDiscovery
    prefs[Keys.GUIDE2_ERSATZ_HOST] = ersatzHost.trim()
    prefs[Keys.GUIDE2_ERSATZ_PORT] = ersatzPort
    prefs[Keys.MANUAL_M3U_URL] = m3uUrl.trim()
    prefs[Keys.MANUAL_XMLTV_URL] = xmlTvUrl.trim()
    prefs[Keys.GUIDE2_XTREAM_SERVER_URL] = xtreamServerUrl.trim()
    prefs[Keys.GUIDE2_XTREAM_USERNAME] = xtreamUsername.trim()
    prefs[Keys.GUIDE2_XTREAM_PASSWORD] = xtreamPassword
    prefs[Keys.GUIDE2_STALKER_PORTAL_URL] = stalkerPortalUrl.trim()
    prefs[Keys.GUIDE2_STALKER_MAC] = finalMac
    prefs[Keys.GUIDE2_PUSHED_BY_LICENSE] = false
    prefs[Keys.GUIDE2_MANUALLY_SAVED] = true
}
