/*
 * Builds one DataStore edit that writes every guide-one provider setting from a manual save. The
 * mode is stored by its enum name. URLs, host and username are trimmed, while the password and MAC
 * are stored exactly as passed. It always sets GUIDE1_PUSHED_BY_LICENSE to false and
 * GUIDE1_MANUALLY_SAVED to true.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences
import com.calvivo.data.local.datastore.SettingsDataStore.Keys
import com.calvivo.domain.model.ProviderMode

/**
 * Every field is written whatever the mode is, so settings for the modes that are not selected are
 * overwritten too.
 */
internal fun saveGuide1ConfigEdit(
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
    prefs[Keys.GUIDE1_PROVIDER_MODE] = mode.name
    prefs[Keys.ERSATZ_AUTO_DISCOVERY] = autoDiscovery
    prefs[Keys.ERSATZ_HOST] = ersatzHost.trim()
    prefs[Keys.ERSATZ_PORT] = ersatzPort
    prefs[Keys.GUIDE1_M3U_URL] = m3uUrl.trim()
    prefs[Keys.GUIDE1_XMLTV_URL] = xmlTvUrl.trim()
    prefs[Keys.GUIDE1_XTREAM_SERVER_URL] = xtreamServerUrl.trim()
    prefs[Keys.GUIDE1_XTREAM_USERNAME] = xtreamUsername.trim()
    prefs[Keys.GUIDE1_XTREAM_PASSWORD] = xtreamPassword
    prefs[Keys.GUIDE1_STALKER_PORTAL_URL] = stalkerPortalUrl.trim()
    prefs[Keys.GUIDE1_STALKER_MAC] = finalMac
    prefs[Keys.GUIDE1_PUSHED_BY_LICENSE] = false
    prefs[Keys.GUIDE1_MANUALLY_SAVED] = true
}
