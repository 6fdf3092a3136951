/*
 * The app's settings store: one JSON preferences file (settings.preferences.json under the app-data
 * root) published live as AppSettings through settingsFlow. Each setter runs one edit whose body is
 * the helper file of the same job. Licence-pushed guide sources, branding and the daily theme are
 * applied or revoked here in one edit; a payload's fields mirror the settings' names in snake_case.
 */
package com.calvivo.data.local.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.calvivo.data.network.discovery.ErsatzTvDiscoveryClient
import com.calvivo.domain.model.ProviderMode
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

/**
 * The delegate keeps a single DataStore for the settings file. Every SettingsDataStore built on
 * the same context therefore shares one store, and their edits are serialised.
 */
private val Context.settingsPreferences: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Result of applying or revoking pushed configs, per guide: Active = a pushed config is now applied,
 * Changed = the stored pushed config was added, modified or revoked by the call.
 */
data class PushedConfigSyncPolicy(
    val guide1Active: Boolean,
    val guide1Changed: Boolean,
    val guide2Active: Boolean,
    val guide2Changed: Boolean,
)

/**
 * All writes go through dataStore.edit, each one a single transaction. Multi-step changes such as
 * applying a licence payload either land completely or not at all.
 */
class SettingsDataStore(context: Context) {
    private val dataStore: DataStore<Preferences> = context.settingsPreferences

    /** Fallback Stalker MAC per guide key name, read from the store once per process. */
    private val defaultMacs = ConcurrentHashMap<String, String>()

    internal object Keys {
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val LAUNCH_ON_BOOT = booleanPreferencesKey("launch_on_boot")
        val AUTO_PLAY_LAST_CHANNEL = booleanPreferencesKey("auto_play_last_channel")
        val AUTO_UPDATE_ENABLED = booleanPreferencesKey("auto_update_enabled")
        val LAST_PLAYED_CHANNEL_ID = stringPreferencesKey("last_played_channel_id")
        val LAST_PLAYED_SOURCE_TYPE = stringPreferencesKey("last_played_source_type")

        // Guide 1's ErsatzTV keys carry no guide1 prefix (ERSATZ_AUTO_DISCOVERY, ERSATZ_HOST,
        // ERSATZ_PORT), but guideKeys still counts them as guide 1's source fields.
        val GUIDE1_PROVIDER_MODE = stringPreferencesKey("guide1_provider_mode")
        val ERSATZ_AUTO_DISCOVERY = booleanPreferencesKey("ersatz_auto_discovery")
        val ERSATZ_HOST = stringPreferencesKey("ersatz_host")
        val ERSATZ_PORT = intPreferencesKey("ersatz_port")
        val GUIDE1_M3U_URL = stringPreferencesKey("guide1_m3u_url")
        val GUIDE1_XMLTV_URL = stringPreferencesKey("guide1_xmltv_url")
        val GUIDE1_XTREAM_SERVER_URL = stringPreferencesKey("guide1_xtream_server_url")
        val GUIDE1_XTREAM_USERNAME = stringPreferencesKey("guide1_xtream_username")
        val GUIDE1_XTREAM_PASSWORD = stringPreferencesKey("guide1_xtream_password")
        val GUIDE1_STALKER_PORTAL_URL = stringPreferencesKey("guide1_stalker_portal_url")
        val GUIDE1_STALKER_MAC = stringPreferencesKey("guide1_stalker_mac")
        // The default MAC keys are not among the guide source fields. Revoking a pushed guide
        // therefore keeps the generated MAC.
        val GUIDE1_DEFAULT_STALKER_MAC = stringPreferencesKey("guide1_default_stalker_mac")
        // True only while the guide's source fields come from a licence push; revokeGuideInPrefs
        // acts only on a guide with this flag set.
        val GUIDE1_PUSHED_BY_LICENSE = booleanPreferencesKey("guide1_pushed_by_license")
        val GUIDE1_MANUALLY_SAVED = booleanPreferencesKey("guide1_manually_saved")
        val ERSATZ_LAST_SYNC = longPreferencesKey("ersatz_last_sync")
        val ERSATZ_EXTERNAL_EPG_URL = stringPreferencesKey("ersatz_external_epg_url")
        val ERSATZ_EXTERNAL_EPG_MAPPINGS_JSON = stringPreferencesKey("ersatz_external_epg_mappings_json")

        // Guide 2's M3U and XMLTV URLs are stored under the manual_ key names, not guide2_ ones.
        val GUIDE2_PROVIDER_MODE = stringPreferencesKey("guide2_provider_mode")
        val GUIDE2_ERSATZ_AUTO_DISCOVERY = booleanPreferencesKey("guide2_ersatz_auto_discovery")
        val GUIDE2_ERSATZ_HOST = stringPreferencesKey("guide2_ersatz_host")
        val GUIDE2_ERSATZ_PORT = intPreferencesKey("guide2_ersatz_port")
        val MANUAL_M3U_URL = stringPreferencesKey("manual_m3u_url")
        val MANUAL_XMLTV_URL = stringPreferencesKey("manual_xmltv_url")
        val GUIDE2_XTREAM_SERVER_URL = stringPreferencesKey("guide2_xtream_server_url")
        val GUIDE2_XTREAM_USERNAME = stringPreferencesKey("guide2_xtream_username")
        val GUIDE2_XTREAM_PASSWORD = stringPreferencesKey("guide2_xtream_password")
        val GUIDE2_STALKER_PORTAL_URL = stringPreferencesKey("guide2_stalker_portal_url")
        val GUIDE2_STALKER_MAC = stringPreferencesKey("guide2_stalker_mac")
        val GUIDE2_DEFAULT_STALKER_MAC = stringPreferencesKey("guide2_default_stalker_mac")
        val GUIDE2_PUSHED_BY_LICENSE = booleanPreferencesKey("guide2_pushed_by_license")
        val GUIDE2_MANUALLY_SAVED = booleanPreferencesKey("guide2_manually_saved")
        val MANUAL_LAST_SYNC = longPreferencesKey("manual_last_sync")

        val SRT_LATENCY_MS = intPreferencesKey("srt_latency_ms")

        // The licence fields are written together by updateLicenseState in one edit.
        val LICENSE_SERVER_URL = stringPreferencesKey("license_server_url")
        val LICENSE_SERIAL_NUMBER = stringPreferencesKey("license_serial_number")
        val LICENSE_IS_ACTIVE = booleanPreferencesKey("license_is_active")
        val LICENSE_IS_SUSPENDED = booleanPreferencesKey("license_is_suspended")
        val LICENSE_CUSTOMER_NAME = stringPreferencesKey("license_customer_name")
        val LICENSE_MAX_DEVICES = intPreferencesKey("license_max_devices")
        val LICENSE_USED_DEVICES = intPreferencesKey("license_used_devices")
        val LICENSE_STARTS_AT = stringPreferencesKey("license_starts_at")
        val LICENSE_EXPIRES_AT = stringPreferencesKey("license_expires_at")
        val LICENSE_VALIDITY_LABEL = stringPreferencesKey("license_validity_label")
        val LICENSE_STATUS_MESSAGE = stringPreferencesKey("license_status_message")
        val LICENSE_LAST_VERIFIED = longPreferencesKey("license_last_verified")

        // The branding fields are written by applyRemoteDeviceConfig with a valid licence and
        // removed by clearBrandingInPrefs otherwise.
        val BRANDING_ENABLED = booleanPreferencesKey("branding_enabled")
        val BRAND_NAME = stringPreferencesKey("brand_name")
        val BRAND_SUBTITLE = stringPreferencesKey("brand_subtitle")
        val BRAND_LOGO_URL = stringPreferencesKey("brand_logo_url")
        val BRAND_PRIMARY_COLOR = stringPreferencesKey("brand_primary_color")
        val BRAND_SECONDARY_COLOR = stringPreferencesKey("brand_secondary_color")
        val BRAND_ACCENT_COLOR = stringPreferencesKey("brand_accent_color")
        val BRAND_BACKGROUND_COLOR = stringPreferencesKey("brand_background_color")

        // USE_DAILY_THEME is the user's choice, while DAILY_THEME_SERVER_ENABLED and the fields
        // after it come from the server payload.
        val USE_DAILY_THEME = booleanPreferencesKey("use_daily_theme")
        val PREFER_DAILY_THEME_OVER_BRANDING = booleanPreferencesKey("prefer_daily_theme_over_branding")
        val DAILY_THEME_SERVER_ENABLED = booleanPreferencesKey("daily_theme_server_enabled")
        val DAILY_THEME_NAME = stringPreferencesKey("daily_theme_name")
        val DAILY_THEME_SUBTITLE = stringPreferencesKey("daily_theme_subtitle")
        val DAILY_THEME_EFFECT = stringPreferencesKey("daily_theme_effect")
        val DAILY_THEME_PRIMARY_COLOR = stringPreferencesKey("daily_theme_primary_color")
        val DAILY_THEME_SECONDARY_COLOR = stringPreferencesKey("daily_theme_secondary_color")
        val DAILY_THEME_ACCENT_COLOR = stringPreferencesKey("daily_theme_accent_color")
        val DAILY_THEME_BACKGROUND_COLOR = stringPreferencesKey("daily_theme_background_color")
    }

    // Every emission of the store's preferences is mapped to AppSettings by SettingsMappedFlow,
    // which is also handed this store.
    val settingsFlow: Flow<AppSettings> = SettingsMappedFlow(dataStore.data, this)

    suspend fun updateAppLanguage(languageCode: String) { dataStore.edit { it.setAppLanguage(languageCode) } }

    suspend fun setLaunchOnBoot(enabled: Boolean) { dataStore.edit { it.setLaunchOnBoot(enabled) } }

    suspend fun setAutoPlayLastChannel(enabled: Boolean) { dataStore.edit { it.setAutoPlayLastChannel(enabled) } }

    suspend fun setAutoUpdateEnabled(enabled: Boolean) { dataStore.edit { it.setAutoUpdateEnabled(enabled) } }

    suspend fun setUseDailyTheme(enabled: Boolean) { dataStore.edit { it.setUseDailyTheme(enabled) } }

    suspend fun updateLastPlayedChannel(channelId: String, sourceType: String) {
        dataStore.edit { it.setLastPlayedChannel(channelId, sourceType) }
    }

    suspend fun updateSrtLatency(latencyMs: Int) { dataStore.edit { it.setSrtLatency(latencyMs) } }

    suspend fun updateErsatzExternalEpgConfig(xmlUrl: String, mappings: Map<String, String>) {
        // The mapping is wrapped as a JSON object from its local-channel to external-id pairs
        // before the helper stores it.
        dataStore.edit { it.setErsatzExternalEpgConfig(xmlUrl, JSONObject(mappings)) }
    }

    /** A blank MAC is saved as guide 1's default MAC; any other is trimmed and upper-cased. */
    suspend fun saveGuide1Config(
        selectedMode: ProviderMode, useAutoDiscovery: Boolean, ersatzIp: String, ersatzPort: Int,
        m3uUrl: String, xmlTvUrl: String, xtreamServer: String, xtreamUsername: String,
        xtreamPassword: String, stalkerPortalUrl: String, stalkerMacAddress: String,
    ) {
        // Example: " 00:1a:79:ab:cd:ef " becomes "00:1A:79:AB:CD:EF", while a blank or all-space
        // entry takes the default MAC. Creating that default is its own edit, run before the save
        // edit.
        val finalMac = stalkerMacAddress.trim().uppercase().ifEmpty { getOrCreateDefaultMac(true) }
        // saveGuide1ConfigEdit builds the edit block; the edit call applies it in one transaction.
        dataStore.edit(saveGuide1ConfigEdit(selectedMode, useAutoDiscovery, ersatzIp, ersatzPort, m3uUrl, xmlTvUrl,
            xtreamServer, xtreamUsername, xtreamPassword, stalkerPortalUrl, finalMac))
    }

    /** Guide 2's counterpart of saveGuide1Config, with guide 2's default MAC. */
    suspend fun saveGuide2Config(
        selectedMode: ProviderMode, useAutoDiscovery: Boolean, ersatzIp: String, ersatzPort: Int,
        m3uUrl: String, xmlTvUrl: String, xtreamServer: String, xtreamUsername: String,
        xtreamPassword: String, stalkerPortalUrl: String, stalkerMacAddress: String,
    ) {
        // Same as guide 1, but the fallback comes from guide 2's own default MAC key, so the two
        // guides never share a generated MAC.
        val finalMac = stalkerMacAddress.trim().uppercase().ifEmpty { getOrCreateDefaultMac(false) }
        dataStore.edit(saveGuide2ConfigEdit(selectedMode, useAutoDiscovery, ersatzIp, ersatzPort, m3uUrl, xmlTvUrl,
            xtreamServer, xtreamUsername, xtreamPassword, stalkerPortalUrl, finalMac))
    }

    suspend fun updateErsatzTvHost(host: String, port: Int) { dataStore.edit { it.setErsatzTvHost(host, port) } }

    suspend fun updateGuide2ErsatzTvHost(host: String, port: Int) { dataStore.edit { it.setGuide2ErsatzTvHost(host, port) } }

    suspend fun recordErsatzTvSync(timestampMillis: Long) { dataStore.edit(recordErsatzTvSyncEdit(timestampMillis)) }

    suspend fun recordManualSync(timestampMillis: Long) { dataStore.edit(recordManualSyncEdit(timestampMillis)) }

    // isSuspended defaults to false, so callers that leave it out record the licence as not
    // suspended.
    suspend fun updateLicenseState(
        serverUrl: String, serialNumber: String, isActive: Boolean, isSuspended: Boolean = false,
        customerName: String, maxDevices: Int, usedDevices: Int, message: String, startsAt: String,
        expiresAt: String, validityLabel: String, lastVerifiedEpochMillis: Long,
    ) {
        dataStore.edit {
            // The argument order differs from this method's parameters, with message placed after
            // validityLabel. A change to setLicenseState's signature has to keep this call in
            // step.
            it.setLicenseState(serverUrl, serialNumber, isActive, isSuspended, customerName, maxDevices, usedDevices,
                startsAt, expiresAt, validityLabel, message, lastVerifiedEpochMillis)
        }
    }

    // The refs carry the changed flags out of the edit block and are read only after edit returns.
    // Both Active values are always false, since no guide stays pushed.
    suspend fun revokeAllPushedConfigs(): PushedConfigSyncPolicy {
        val g1 = Ref.BooleanRef()
        val g2 = Ref.BooleanRef()
        dataStore.edit(revokeAllPushedConfigsEdit(g1, g2))
        return PushedConfigSyncPolicy(false, g1.element, false, g2.element)
    }

    // Returns whether guide 2 held a pushed config that this edit revoked; the helper sets the
    // ref.
    suspend fun revokePushedGuide2StalkerConfig(): Boolean {
        val wasPushed = Ref.BooleanRef()
        dataStore.edit(revokePushedGuide2StalkerConfigEdit(wasPushed))
        return wasPushed.element
    }

    /**
     * With a valid licence, a guide whose provider mode is in deviceConfig (or guide 2 from the
     * legacy stalkerConfig) takes that pushed config; every other guide loses its pushed config, and
     * hand-entered ones stay. Branding is written only with a valid licence and cleared otherwise.
     */
    suspend fun applyRemoteDeviceConfig(
        deviceConfig: JSONObject?,
        stalkerConfig: JSONObject?,
        isLicenseValid: Boolean,
        branding: JSONObject?,
        dailyTheme: JSONObject?,
    ): PushedConfigSyncPolicy {
        // Assigned inside the transaction, so the returned policy reflects the block's last run.
        // If the edit throws, the call throws instead of returning this initial value.
        var policy = PushedConfigSyncPolicy(false, false, false, false)
        dataStore.edit { prefs ->
            val g1 = isLicenseValid && deviceConfig?.has("guide1_provider_mode") == true
            val g2 = isLicenseValid && deviceConfig?.has("guide2_provider_mode") == true
            // The legacy Stalker object is used only when deviceConfig has no guide 2 mode, so a
            // full guide 2 payload always wins over it.
            val g2Legacy = isLicenseValid && !g2 && stalkerConfig != null
            // Example: the licence becomes invalid, so g1 is false and guide 1 is revoked. That
            // returns true only if guide 1 was pushed; a hand-entered guide 1 is untouched and
            // yields false.
            val g1Changed = if (g1) applyGuidePayloadInPrefs(prefs, deviceConfig!!, guide1Fields = true) else revokeGuideInPrefs(prefs, guide1Fields = true)
            val g2Changed = Ref.BooleanRef()
            when {
                g2 -> g2Changed.element = applyGuidePayloadInPrefs(prefs, deviceConfig!!, guide1Fields = false)
                // The legacy edit block is built and run straight on these prefs, so it joins the
                // same transaction instead of opening a nested edit.
                g2Legacy -> applyPushedGuide2StalkerConfigEdit(g2Changed, stalkerConfig!!)(prefs)
                else -> g2Changed.element = revokeGuideInPrefs(prefs, guide1Fields = false)
            }
            // A payload without branding_enabled counts as enabled. Only an explicit false, a null
            // payload or an invalid licence clears branding.
            if (isLicenseValid && branding != null && branding.optBoolean("branding_enabled", true)) {
                prefs[Keys.BRANDING_ENABLED] = true
                brandingFields.forEach { (field, key) -> prefs.putOrRemove(branding, field, key) }
            } else {
                clearBrandingInPrefs(prefs)
            }
            // A null theme leaves the stored daily theme as it was here, unlike
            // updateDailyThemeFromServer, where null turns the server theme off.
            if (dailyTheme != null) prefs.putDailyTheme(dailyTheme)
            // Guide 2 counts as active both for a full payload and for the legacy Stalker object.
            policy = PushedConfigSyncPolicy(g1, g1Changed, g2 || g2Legacy, g2Changed.element)
        }
        return policy
    }

    /** A null or disabled theme only turns the server's daily theme off. */
    suspend fun updateDailyThemeFromServer(dailyTheme: JSONObject?) { dataStore.edit { it.putDailyTheme(dailyTheme) } }

    /**
     * Writes a pushed config over the guide's source fields (a missing field is stored empty) and
     * marks the guide pushed. A payload without a valid mode is the legacy Stalker object, so the
     * mode becomes STALKER_PORTAL. Returns true when any stored value of the guide changed.
     */
    internal fun applyGuidePayloadInPrefs(prefs: MutablePreferences, payload: JSONObject, guide1Fields: Boolean): Boolean {
        // The before and after snapshots decide the return value. Applying the same payload twice
        // returns true the first time (if anything differed) and false the second.
        val keys = guideKeys(guide1Fields)
        val before = keys.snapshot(prefs)
        val mode = payload.optString(keys.modeField)
        // Names are matched exactly, so a mode such as "stalker_portal" in lower case, or a
        // missing mode, falls back to STALKER_PORTAL.
        prefs[keys.mode] = ProviderMode.entries.firstOrNull { it.name == mode }?.name ?: ProviderMode.STALKER_PORTAL.name
        prefs[keys.autoDiscovery] = payload.optBoolean(keys.autoDiscoveryField, true)
        // A missing port takes ErsatzTV's standard port, and a missing auto-discovery flag becomes
        // true.
        prefs[keys.port] = payload.optInt(keys.portField, ErsatzTvDiscoveryClient.ERSATZ_PORT)
        // Missing string fields are stored as empty strings rather than removed, so they overwrite
        // any earlier value.
        keys.strings.forEach { (field, key) -> prefs[key] = payload.optString(field).trim() }
        // The pushed flag is set before the second snapshot. A hand-entered guide whose values
        // equal the payload still reports a change, because the flag flips to true.
        prefs[keys.pushed] = true
        return keys.snapshot(prefs) != before
    }

    /**
     * Only a pushed guide is revoked: its source fields are removed (so the defaults apply again) and
     * the flag cleared, returning true. A hand-entered guide is left alone and false returned.
     */
    internal fun revokeGuideInPrefs(prefs: MutablePreferences, guide1Fields: Boolean): Boolean {
        val keys = guideKeys(guide1Fields)
        // Null, meaning never pushed, counts as not pushed.
        if (prefs[keys.pushed] != true) return false
        // The source keys are removed, not blanked, so reads fall back to their defaults. The
        // pushed key itself is kept and set to false.
        listOf(keys.mode, keys.autoDiscovery, keys.port, *keys.strings.values.toTypedArray()).forEach { prefs.remove(it) }
        prefs[keys.pushed] = false
        return true
    }

    internal fun clearBrandingInPrefs(prefs: MutablePreferences) {
        // The flag is stored as false rather than removed; the seven branding values are removed.
        prefs[Keys.BRANDING_ENABLED] = false
        brandingFields.values.forEach { prefs.remove(it) }
    }

    /**
     * The fallback Stalker MAC of a guide: made once with generateRandomStalkerMac, stored under its
     * own key and kept, because portals bind accounts to the MAC.
     */
    internal suspend fun getOrCreateDefaultMac(guide1: Boolean): String {
        val key = if (guide1) Keys.GUIDE1_DEFAULT_STALKER_MAC else Keys.GUIDE2_DEFAULT_STALKER_MAC
        // The cache is keyed by the preference key's name, so after the first call each guide's
        // MAC is answered without touching the store.
        defaultMacs[key.name]?.let { return it }
        var mac = ""
        // The read and any generation happen inside one edit. Edits are serialised, so two
        // concurrent first calls both end up with the same stored MAC.
        dataStore.edit { prefs -> mac = prefs[key] ?: generateRandomStalkerMac().also { prefs[key] = it } }
        return mac.also { defaultMacs[key.name] = it }
    }

    private fun MutablePreferences.putOrRemove(payload: JSONObject, field: String, key: Preferences.Key<String>) {
        // Blank values are removed rather than stored empty, so a server that sends an empty field
        // clears the earlier value.
        val value = payload.optString(field).trim()
        if (value.isEmpty()) remove(key) else this[key] = value
    }

    private fun MutablePreferences.putDailyTheme(dailyTheme: JSONObject?) {
        // A null theme means disabled. A theme object without the flag counts as enabled.
        val enabled = dailyTheme?.optBoolean("daily_theme_server_enabled", true) ?: false
        this[Keys.DAILY_THEME_SERVER_ENABLED] = enabled
        // When disabled, only the flag changes; the earlier theme's name and colours stay stored.
        if (enabled) dailyThemeFields.forEach { (field, key) -> putOrRemove(dailyTheme!!, field, key) }
    }

    /** One guide's source keys with the snake_case payload names of their AppSettings fields. */
    private class GuideKeys(
        val pushed: Preferences.Key<Boolean>,
        val modeField: String, val mode: Preferences.Key<String>,
        val autoDiscoveryField: String, val autoDiscovery: Preferences.Key<Boolean>,
        val portField: String, val port: Preferences.Key<Int>,
        val strings: Map<String, Preferences.Key<String>>,
    ) {
        /**
         * The snapshot includes the pushed flag and every source value, in a fixed order, so
         * comparing two snapshots detects any change to the guide.
         */
        fun snapshot(prefs: Preferences) = listOf(prefs[pushed], prefs[mode], prefs[autoDiscovery], prefs[port]) + strings.values.map { prefs[it] }
    }

    // The payload names differ from the key names in places. Guide 1's ErsatzTV fields arrive as
    // ersatz_tv_*, XMLTV URLs as *_xml_tv_url and MACs as *_stalker_mac_address.
    private fun guideKeys(guide1: Boolean) = if (guide1) GuideKeys(
        Keys.GUIDE1_PUSHED_BY_LICENSE, "guide1_provider_mode", Keys.GUIDE1_PROVIDER_MODE,
        "ersatz_tv_auto_discovery", Keys.ERSATZ_AUTO_DISCOVERY, "ersatz_tv_port", Keys.ERSATZ_PORT,
        mapOf(
            "ersatz_tv_host" to Keys.ERSATZ_HOST, "guide1_m3u_url" to Keys.GUIDE1_M3U_URL,
            "guide1_xml_tv_url" to Keys.GUIDE1_XMLTV_URL, "guide1_xtream_server_url" to Keys.GUIDE1_XTREAM_SERVER_URL,
            "guide1_xtream_username" to Keys.GUIDE1_XTREAM_USERNAME, "guide1_xtream_password" to Keys.GUIDE1_XTREAM_PASSWORD,
            "guide1_stalker_portal_url" to Keys.GUIDE1_STALKER_PORTAL_URL, "guide1_stalker_mac_address" to Keys.GUIDE1_STALKER_MAC,
        ),
    ) else GuideKeys(
        Keys.GUIDE2_PUSHED_BY_LICENSE, "guide2_provider_mode", Keys.GUIDE2_PROVIDER_MODE,
        "guide2_ersatz_auto_discovery", Keys.GUIDE2_ERSATZ_AUTO_DISCOVERY, "guide2_ersatz_port", Keys.GUIDE2_ERSATZ_PORT,
        mapOf(
            "guide2_ersatz_host" to Keys.GUIDE2_ERSATZ_HOST, "manual_m3u_url" to Keys.MANUAL_M3U_URL,
            "manual_xml_tv_url" to Keys.MANUAL_XMLTV_URL, "guide2_xtream_server_url" to Keys.GUIDE2_XTREAM_SERVER_URL,
            "guide2_xtream_username" to Keys.GUIDE2_XTREAM_USERNAME, "guide2_xtream_password" to Keys.GUIDE2_XTREAM_PASSWORD,
            "guide2_stalker_portal_url" to Keys.GUIDE2_STALKER_PORTAL_URL, "guide2_stalker_mac_address" to Keys.GUIDE2_STALKER_MAC,
        ),
    )

    // Branding payload field names paired with the keys they are written to or removed from.
    private val brandingFields = mapOf(
        "brand_name" to Keys.BRAND_NAME, "brand_subtitle" to Keys.BRAND_SUBTITLE, "brand_logo_url" to Keys.BRAND_LOGO_URL,
        "brand_primary_color" to Keys.BRAND_PRIMARY_COLOR, "brand_secondary_color" to Keys.BRAND_SECONDARY_COLOR,
        "brand_accent_color" to Keys.BRAND_ACCENT_COLOR, "brand_background_color" to Keys.BRAND_BACKGROUND_COLOR,
    )

    // Daily-theme payload field names paired with their keys; DAILY_THEME_SERVER_ENABLED is
    // handled separately in putDailyTheme.
    private val dailyThemeFields = mapOf(
        "daily_theme_name" to Keys.DAILY_THEME_NAME, "daily_theme_subtitle" to Keys.DAILY_THEME_SUBTITLE,
        "daily_theme_effect" to Keys.DAILY_THEME_EFFECT, "daily_theme_primary_color" to Keys.DAILY_THEME_PRIMARY_COLOR,
        "daily_theme_secondary_color" to Keys.DAILY_THEME_SECONDARY_COLOR, "daily_theme_accent_color" to Keys.DAILY_THEME_ACCENT_COLOR,
        "daily_theme_background_color" to Keys.DAILY_THEME_BACKGROUND_COLOR,
    )

    companion object {
        /** MACs that older versions stored as defaults; a non-pushed one is replaced by the default MAC. */
        val LEGACY_PLACEHOLDER_MACS: Set<String> = setOf("00:1A:79:00:00:00")

        // One shared generator serves every MAC generated in the process. Example: random bytes
        // 10, 255 and 0 give "00:1A:79:0A:FF:00".
        private val random = SecureRandom()

        /** A MAG-style MAC: the 00:1A:79 prefix and three random bytes in upper-case hex. */
        fun generateRandomStalkerMac(): String =
            "00:1A:79:" + (1..3).joinToString(":") { "%02X".format(random.nextInt(256)) }
    }
}
