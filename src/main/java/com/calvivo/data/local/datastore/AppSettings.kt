/*
 * Holds every app setting as one immutable value, with a default for each field, so a settings
 * object can be built from any subset of stored values. Fields cover two independent channel
 * guides (each with its own provider mode, host, port, playlist, EPG and protocol credentials),
 * licence status, branding colours and a server-provided daily theme. The methods derive values on
 * demand rather than storing them: two build Ersatz TV endpoint URLs from the guide 1 host and
 * port, and one turns the stored mapping JSON text into a map. Changing host or port changes both
 * URLs at once.
 */
package com.calvivo.data.local.datastore

import com.calvivo.data.network.discovery.ErsatzTvDiscoveryClient
import com.calvivo.domain.model.ProviderMode
import org.json.JSONObject

/**
 * Paramètres globaux de l'application.
 */
data class AppSettings(
    val appLanguage: String = "fr", // Langue de l'application
    val launchOnBoot: Boolean = false,
    val autoPlayLastChannel: Boolean = false,
    val autoUpdateEnabled: Boolean = true, // Activation/Désactivation des mises à jour automatiques
    val lastPlayedChannelId: String = "",
    val lastPlayedSourceType: String = "ERSATZ_TV",
    
    // Guide 1 (Tuner virtuel local)
    val guide1ProviderMode: ProviderMode = ProviderMode.ERSATZ_TV,
    val ersatzTvAutoDiscovery: Boolean = true,
    val ersatzTvHost: String = "",
    val ersatzTvPort: Int = ErsatzTvDiscoveryClient.ERSATZ_PORT,
    val guide1M3uUrl: String = "",
    val guide1XmlTvUrl: String = "",
    // Guide 1 Extensions protocoles (optionnelles)
    val guide1XtreamServerUrl: String = "",
    val guide1XtreamUsername: String = "",
    val guide1XtreamPassword: String = "",
    val guide1StalkerPortalUrl: String = "",
    val guide1StalkerMacAddress: String = "",
    /** Vrai si les sources du Guide 1 sont imposées par la licence. */
    val guide1PushedByLicense: Boolean = false,
    /** Dernier sync Guide 1 (epoch ms). 0 = jamais. */
    val ersatzTvLastSyncEpochMillis: Long = 0L,
    /** URL XMLTV tierce utilisée pour l'EPG Ersatz TV. */
    val ersatzExternalEpgUrl: String = "https://iptv-epg.org/files/epg-ca.xml",
    /** JSON objet plat de rattachement des identifiants XMLTV. */
    val ersatzExternalEpgMappingsJson: String = "{}",
    
    // Guide 2 (Sources IPTV manuelles)
    val guide2ProviderMode: ProviderMode = ProviderMode.M3U_XMLTV,
    val guide2ErsatzAutoDiscovery: Boolean = true,
    val guide2ErsatzHost: String = "",
    val guide2ErsatzPort: Int = ErsatzTvDiscoveryClient.ERSATZ_PORT,
    val manualM3uUrl: String = "",
    val manualXmlTvUrl: String = "",
    // Guide 2 Extensions protocoles (optionnelles)
    val guide2XtreamServerUrl: String = "",
    val guide2XtreamUsername: String = "",
    val guide2XtreamPassword: String = "",
    val guide2StalkerPortalUrl: String = "",
    val guide2StalkerMacAddress: String = "",
    /** Vrai si les sources du Guide 2 sont imposées par la licence. */
    val guide2PushedByLicense: Boolean = false,
    /** Dernier sync Guide 2 (epoch ms). 0 = jamais. */
    val manualLastSyncEpochMillis: Long = 0L,
    
    // Configurations Transport secours SRT
    val srtLatencyMs: Int = 250, // Latence SRT par défaut (ms)

    // Configuration du serveur de licence
    val licenseServerUrl: String = "http://license-server.example:8080",
    val licenseSerialNumber: String = "",
    val isLicenseActive: Boolean = false,
    /** Vrai si le serveur a marqué cet appareil « suspendu ». */
    val isLicenseSuspended: Boolean = false,
    val licenseCustomerName: String = "",
    val licenseMaxDevices: Int = 0,
    val licenseUsedDevices: Int = 0,
    /** Date/heure de début de validité renvoyée par le serveur de licence. */
    val licenseStartsAt: String = "",
    /** Date/heure de fin de validité renvoyée par le serveur de licence. */
    val licenseExpiresAt: String = "",
    /** Libellé de validité renvoyé par le serveur de licence. */
    val licenseValidityLabel: String = "",
    val licenseStatusMessage: String = "Version Démo active (limitée à 2 canaux dans la liste).",
    val licenseLastVerifiedEpochMillis: Long = 0L,

    // Branding marque dynamique
    val brandingEnabled: Boolean = false,
    val brandName: String = "",
    val brandSubtitle: String = "",
    val brandLogoUrl: String = "",
    val brandPrimaryColor: String = "#00f0ff",
    val brandSecondaryColor: String = "#8b5cf6",
    val brandAccentColor: String = "#ff0080",
    val brandBackgroundColor: String = "#080911",

    // Thème du jour
    /** Active l'application automatique du thème du jour. */
    val useDailyTheme: Boolean = true,
    /** Si activé, le thème du jour prime sur la personnalisation de marque. */
    val preferDailyThemeOverBranding: Boolean = false,

    // Thème du jour fourni par le serveur
    val dailyThemeServerEnabled: Boolean = false,
    val dailyThemeName: String = "",
    val dailyThemeSubtitle: String = "",
    val dailyThemeEffect: String = "",
    val dailyThemePrimaryColor: String = "#00f0ff",
    val dailyThemeSecondaryColor: String = "#8b5cf6",
    val dailyThemeAccentColor: String = "#ff0080",
    val dailyThemeBackgroundColor: String = "#080911"
) {
    /** URL M3U du tuner Ersatz TV, ou null si aucun hôte n'est défini. */
    fun getErsatzTvM3uUrl(): String? {
        // A blank host, including one made only of spaces, yields null so callers can tell that no
        // tuner is configured. Any other host is used exactly as stored, without trimming.
        val hostOrIp = ersatzTvHost.takeIf { it.isNotBlank() } ?: return null
        // Example: host tuner and port 8409 give plain http to tuner:8409 with the path
        // iptv/channels.m3u. The port always comes from ersatzTvPort, and the guide 2 host and
        // port are never read here.
        return "http://$hostOrIp:$ersatzTvPort/iptv/channels.m3u"
    }

    /** URL XMLTV du tuner Ersatz TV, ou null si aucun hôte n'est défini. */
    fun getErsatzTvXmlTvUrl(): String? {
        // Uses the same null rule and host/port pair as the M3U URL, so the playlist and the EPG
        // always point at the same tuner and differ only in path.
        val hostOrIp = ersatzTvHost.takeIf { it.isNotBlank() } ?: return null
        return "http://$hostOrIp:$ersatzTvPort/iptv/xmltv.xml"
    }

    /** Mappings EPG externes (JSON objet plat), vide si absent ou invalide. */
    fun parsedErsatzExternalEpgMappings(): Map<String, String> {
        // Trimming first lets text with leading whitespace still pass the brace check below.
        val raw = ersatzExternalEpgMappingsJson.trim()
        // Empty text, a JSON array or any text that does not open an object returns an empty map
        // without attempting a parse.
        if (raw.isBlank() || !raw.startsWith("{")) return emptyMap()
        // Malformed text makes the JSONObject constructor throw, and getOrDefault turns that
        // failure into an empty map rather than an error.
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val rawKey = keys.next()
                    val k = rawKey.trim()
                    // optString returns non-string values as text, so a number 5 becomes "5" and a
                    // nested object becomes its JSON text.
                    val v = json.optString(rawKey, "").trim()
                    // Entries whose trimmed key or value is empty are dropped. For example, a
                    // holding " x " and b holding "" yield only a mapped to x. If two keys trim to
                    // the same text, the one read later overwrites the earlier.
                    if (k.isNotEmpty() && v.isNotEmpty()) put(k, v)
                }
            }
        }.getOrDefault(emptyMap())
    }
}
