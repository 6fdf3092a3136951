/*
 * Turns each Preferences snapshot into a complete AppSettings value and passes it on, acting as a
 * mapping step between a preferences flow and a collector of settings. Every upstream emission
 * produces exactly one downstream emission, in the same coroutine, so the upstream waits while the
 * downstream handles each value. Missing keys fall back to fixed defaults, so consumers never see
 * a partly filled object. The SettingsDataStore supplies the key constants, the legacy placeholder
 * MAC set and the fallback MAC for each guide.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import com.calvivo.data.network.discovery.ErsatzTvDiscoveryClient
import com.calvivo.domain.model.ProviderMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds no state beyond its two constructor references, so each snapshot it receives is mapped
 * independently of earlier ones.
 */
class SettingsFlowCollector(
    private val downstream: FlowCollector<AppSettings>,
    private val store: SettingsDataStore
) : FlowCollector<Preferences> {
    /**
     * Reads only the given snapshot. Emit suspends until downstream.emit returns. Exceptions from
     * getOrCreateDefaultMac or from the downstream are not caught here and reach the caller.
     */
    override suspend fun emit(value: Preferences) {
        val prefs = value
        // A stored name that matches no ProviderMode constant makes valueOf throw, and runCatching
        // turns that into ERSATZ_TV, the same value used when the key is absent. For example, a
        // stored "FOO" yields ERSATZ_TV instead of failing the whole flow.
        val g1Mode = runCatching { ProviderMode.valueOf(prefs[SettingsDataStore.Keys.GUIDE1_PROVIDER_MODE] ?: ProviderMode.ERSATZ_TV.name) }.getOrDefault(ProviderMode.ERSATZ_TV)
        // Guide 2 follows the same rule, but its default and fallback is M3U_XMLTV, so the two
        // guides start on different provider modes.
        val g2Mode = runCatching { ProviderMode.valueOf(prefs[SettingsDataStore.Keys.GUIDE2_PROVIDER_MODE] ?: ProviderMode.M3U_XMLTV.name) }.getOrDefault(ProviderMode.M3U_XMLTV)
        // A stored MAC is kept unless it is empty, or a legacy placeholder that was not pushed by the license.
        val g1Pushed = prefs[SettingsDataStore.Keys.GUIDE1_PUSHED_BY_LICENSE] ?: false
        // Values are trimmed and upper-cased before the placeholder check, so stray spaces or
        // lowercase letters do not change the result, and the kept MAC is returned in this
        // normalized form. A missing key becomes an empty string, which forces the fallback below.
        val rawG1 = prefs[SettingsDataStore.Keys.GUIDE1_STALKER_MAC]?.trim()?.uppercase() ?: ""
        // Cases: an empty value takes the fallback; a value in the placeholder set that was not
        // pushed takes the fallback; a value in the placeholder set that was pushed is kept; any
        // other non-empty value is kept. The argument true asks for guide 1's default.
        val effG1 = if (rawG1.isNotEmpty() && (g1Pushed || rawG1 !in SettingsDataStore.LEGACY_PLACEHOLDER_MACS)) rawG1 else store.getOrCreateDefaultMac(true)
        val g2Pushed = prefs[SettingsDataStore.Keys.GUIDE2_PUSHED_BY_LICENSE] ?: false
        val rawG2 = prefs[SettingsDataStore.Keys.GUIDE2_STALKER_MAC]?.trim()?.uppercase() ?: ""
        // Mirrors guide 1 with guide 2's own pushed flag, and passes false to ask for guide 2's
        // default.
        val effG2 = if (rawG2.isNotEmpty() && (g2Pushed || rawG2 !in SettingsDataStore.LEGACY_PLACEHOLDER_MACS)) rawG2 else store.getOrCreateDefaultMac(false)

        // Most fields read their key and fall back to a fixed default. licenseServerUrl is never
        // read from preferences. ersatzExternalEpgUrl falls back to its default when the stored
        // value is blank, not only when it is missing. Guide 2's M3U and XMLTV URLs come from the
        // MANUAL_ keys rather than GUIDE2_ keys.
        val settings = AppSettings(
            appLanguage = prefs[SettingsDataStore.Keys.APP_LANGUAGE] ?: "fr",
            launchOnBoot = prefs[SettingsDataStore.Keys.LAUNCH_ON_BOOT] ?: false,
            autoPlayLastChannel = prefs[SettingsDataStore.Keys.AUTO_PLAY_LAST_CHANNEL] ?: false,
            autoUpdateEnabled = prefs[SettingsDataStore.Keys.AUTO_UPDATE_ENABLED] ?: true,
            lastPlayedChannelId = prefs[SettingsDataStore.Keys.LAST_PLAYED_CHANNEL_ID] ?: "",
            lastPlayedSourceType = prefs[SettingsDataStore.Keys.LAST_PLAYED_SOURCE_TYPE] ?: "ERSATZ_TV",
            guide1ProviderMode = g1Mode,
            ersatzTvAutoDiscovery = prefs[SettingsDataStore.Keys.ERSATZ_AUTO_DISCOVERY] ?: true,
            ersatzTvHost = prefs[SettingsDataStore.Keys.ERSATZ_HOST] ?: "",
            ersatzTvPort = prefs[SettingsDataStore.Keys.ERSATZ_PORT] ?: ErsatzTvDiscoveryClient.ERSATZ_PORT,
            guide1M3uUrl = prefs[SettingsDataStore.Keys.GUIDE1_M3U_URL] ?: "",
            guide1XmlTvUrl = prefs[SettingsDataStore.Keys.GUIDE1_XMLTV_URL] ?: "",
            guide1XtreamServerUrl = prefs[SettingsDataStore.Keys.GUIDE1_XTREAM_SERVER_URL] ?: "",
            guide1XtreamUsername = prefs[SettingsDataStore.Keys.GUIDE1_XTREAM_USERNAME] ?: "",
            guide1XtreamPassword = prefs[SettingsDataStore.Keys.GUIDE1_XTREAM_PASSWORD] ?: "",
            guide1StalkerPortalUrl = prefs[SettingsDataStore.Keys.GUIDE1_STALKER_PORTAL_URL] ?: "",
            guide1StalkerMacAddress = effG1,
            guide1PushedByLicense = g1Pushed,
            ersatzTvLastSyncEpochMillis = prefs[SettingsDataStore.Keys.ERSATZ_LAST_SYNC] ?: 0L,
            ersatzExternalEpgUrl = prefs[SettingsDataStore.Keys.ERSATZ_EXTERNAL_EPG_URL].takeIf { !it.isNullOrBlank() } ?: "https://iptv-epg.org/files/epg-ca.xml",
            ersatzExternalEpgMappingsJson = prefs[SettingsDataStore.Keys.ERSATZ_EXTERNAL_EPG_MAPPINGS_JSON] ?: "{}",
            guide2ProviderMode = g2Mode,
            guide2ErsatzAutoDiscovery = prefs[SettingsDataStore.Keys.GUIDE2_ERSATZ_AUTO_DISCOVERY] ?: true,
            guide2ErsatzHost = prefs[SettingsDataStore.Keys.GUIDE2_ERSATZ_HOST] ?: "",
            guide2ErsatzPort = prefs[SettingsDataStore.Keys.GUIDE2_ERSATZ_PORT] ?: ErsatzTvDiscoveryClient.ERSATZ_PORT,
            manualM3uUrl = prefs[SettingsDataStore.Keys.MANUAL_M3U_URL] ?: "",
            manualXmlTvUrl = prefs[SettingsDataStore.Keys.MANUAL_XMLTV_URL] ?: "",
            guide2XtreamServerUrl = prefs[SettingsDataStore.Keys.GUIDE2_XTREAM_SERVER_URL] ?: "",
            guide2XtreamUsername = prefs[SettingsDataStore.Keys.GUIDE2_XTREAM_USERNAME] ?: "",
            guide2XtreamPassword = prefs[SettingsDataStore.Keys.GUIDE2_XTREAM_PASSWORD] ?: "",
            guide2StalkerPortalUrl = prefs[SettingsDataStore.Keys.GUIDE2_STALKER_PORTAL_URL] ?: "",
            guide2StalkerMacAddress = effG2,
            guide2PushedByLicense = g2Pushed,
            manualLastSyncEpochMillis = prefs[SettingsDataStore.Keys.MANUAL_LAST_SYNC] ?: 0L,
            srtLatencyMs = prefs[SettingsDataStore.Keys.SRT_LATENCY_MS] ?: 250,
            licenseServerUrl = "http://activation.example:8080",
            licenseSerialNumber = prefs[SettingsDataStore.Keys.LICENSE_SERIAL_NUMBER] ?: "",
            isLicenseActive = prefs[SettingsDataStore.Keys.LICENSE_IS_ACTIVE] ?: false,
            isLicenseSuspended = prefs[SettingsDataStore.Keys.LICENSE_IS_SUSPENDED] ?: false,
            licenseCustomerName = prefs[SettingsDataStore.Keys.LICENSE_CUSTOMER_NAME] ?: "",
            licenseMaxDevices = prefs[SettingsDataStore.Keys.LICENSE_MAX_DEVICES] ?: 0,
            licenseUsedDevices = prefs[SettingsDataStore.Keys.LICENSE_USED_DEVICES] ?: 0,
            licenseStartsAt = prefs[SettingsDataStore.Keys.LICENSE_STARTS_AT] ?: "",
            licenseExpiresAt = prefs[SettingsDataStore.Keys.LICENSE_EXPIRES_AT] ?: "",
            licenseValidityLabel = prefs[SettingsDataStore.Keys.LICENSE_VALIDITY_LABEL] ?: "",
            licenseStatusMessage = prefs[SettingsDataStore.Keys.LICENSE_STATUS_MESSAGE] ?: "Version Démo active (limitée à 2 canaux dans la liste).",
            licenseLastVerifiedEpochMillis = prefs[SettingsDataStore.Keys.LICENSE_LAST_VERIFIED] ?: 0L,
            brandingEnabled = prefs[SettingsDataStore.Keys.BRANDING_ENABLED] ?: false,
            brandName = prefs[SettingsDataStore.Keys.BRAND_NAME] ?: "",
            brandSubtitle = prefs[SettingsDataStore.Keys.BRAND_SUBTITLE] ?: "",
            brandLogoUrl = prefs[SettingsDataStore.Keys.BRAND_LOGO_URL] ?: "",
            brandPrimaryColor = prefs[SettingsDataStore.Keys.BRAND_PRIMARY_COLOR] ?: "#00f0ff",
            brandSecondaryColor = prefs[SettingsDataStore.Keys.BRAND_SECONDARY_COLOR] ?: "#8b5cf6",
            brandAccentColor = prefs[SettingsDataStore.Keys.BRAND_ACCENT_COLOR] ?: "#ff0080",
            brandBackgroundColor = prefs[SettingsDataStore.Keys.BRAND_BACKGROUND_COLOR] ?: "#080911",
            useDailyTheme = prefs[SettingsDataStore.Keys.USE_DAILY_THEME] ?: true,
            preferDailyThemeOverBranding = prefs[SettingsDataStore.Keys.PREFER_DAILY_THEME_OVER_BRANDING] ?: false,
            dailyThemeServerEnabled = prefs[SettingsDataStore.Keys.DAILY_THEME_SERVER_ENABLED] ?: false,
            dailyThemeName = prefs[SettingsDataStore.Keys.DAILY_THEME_NAME] ?: "",
            dailyThemeSubtitle = prefs[SettingsDataStore.Keys.DAILY_THEME_SUBTITLE] ?: "",
            dailyThemeEffect = prefs[SettingsDataStore.Keys.DAILY_THEME_EFFECT] ?: "",
            dailyThemePrimaryColor = prefs[SettingsDataStore.Keys.DAILY_THEME_PRIMARY_COLOR] ?: "#00f0ff",
            dailyThemeSecondaryColor = prefs[SettingsDataStore.Keys.DAILY_THEME_SECONDARY_COLOR] ?: "#8b5cf6",
            dailyThemeAccentColor = prefs[SettingsDataStore.Keys.DAILY_THEME_ACCENT_COLOR] ?: "#ff0080",
            dailyThemeBackgroundColor = prefs[SettingsDataStore.Keys.DAILY_THEME_BACKGROUND_COLOR] ?: "#080911"
        )
        // Runs only after every field is resolved, so if a step above throws, nothing is emitted
        // for this snapshot.
        downstream.emit(settings)
    }
}
