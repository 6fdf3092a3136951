/*
 * Holds every piece of user-facing interface text in one immutable record, with one fully
 * populated instance per AppLanguage and a Compose composition local that carries the active
 * record down the UI tree. A language code goes through AppLanguage.fromCode, the resulting
 * constant goes through stringsForLanguage to pick an instance, and that instance can be provided
 * through LocalAppStrings so composables read fields instead of literal text. Neither step can
 * yield null, so every code reaches a record. Most fields are plain strings; the few that embed
 * live numbers are functions that format their arguments into the sentence.
 */
package com.calvivo.ui.i18n

import androidx.compose.runtime.staticCompositionLocalOf

/*
 * Holds the full set of user-facing texts for one language as a single immutable value, which the
 * screens read by field instead of building text themselves. Fixed labels are plain strings, while
 * texts that embed numbers are functions taking those numbers and returning the finished line. The
 * language field records which AppLanguage the set was built for, so one value carries both the
 * texts and their language.
 */
/**
 * No parameter has a default, so every construction must supply all of them, and adding a field
 * breaks each existing call until it is filled in. The generated equals and hashCode compare the
 * function-typed fields by reference, so two sets with identical wording but separately created
 * lambdas are unequal. The copy method can swap one text while keeping the rest. For the function
 * fields, the caller supplies all the numbers: for example, pageIndicator(2, 5, 40) receives
 * current page 2, total 5 and 40 items, and its argument order must match the parameter names
 * here.
 */
data class AppStrings(
    val language: AppLanguage,

    // ── Основные разделы ───────────────────────────────────────────────────
    val allGroup: String,
    val favoritesGroup: String,
    val tabGuide1: String,
    val tabGuide2: String,

    // ── Баннеры лицензии ───────────────────────────────────────────────────
    val licenseActiveBadge: String,
    val demoBadge2Channels: String,
    val licenseSuspendedBadge: String,
    val demoBannerTitle: (onScreen: Int, total: Int) -> String,
    val demoBannerSubtitle: String,
    val suspendedBannerTitle: (onScreen: Int, total: Int) -> String,
    val suspendedBannerSubtitle: String,
    val activateSerialBtn: String,
    val refreshBtn: String,

    // ── Плеер ──────────────────────────────────────────────────────────────
    val liveLabel: String,
    val nextLabel: String,
    val noNextEpg: String,
    val selectChannelHint: String,
    val favoriteBtn: String,
    val removeFavoriteBtn: String,
    val okToEdit: String,

    // ── Настройки ──────────────────────────────────────────────────────────
    val settingsMainTitle: String,
    val generalAndStartupTitle: String,
    val generalAndStartupSubtitle: String,
    val languageLabel: String,
    val launchOnBootLabel: String,
    val autoPlayLastChannelLabel: String,
    val autoUpdateLabel: String,
    val checkUpdateBtn: String,
    val installUpdateBtn: String,
    val enabledText: String,
    val disabledText: String,

    val licenseCardTitle: String,
    val licenseActiveBadgeCount: (usedDevices: Int, maxDevices: Int) -> String,
    val demoModeBadge2Channels: String,
    val licenseSuspendedModeBadge: String,
    val licenseHolderLabel: String,
    val serialNumberLabel: String,
    val serialNumberPlaceholder: String,
    val clientPortalHint: String,
    val verifyBtn: String,
    val deactivateDeviceBtn: String,

    val guide1CardTitle: String,
    val guide2CardTitle: String,

    val lastSyncPrefix: String,
    val noSyncRecorded: String,

    val providerTypeLabel: String,
    val autoDiscoveryEnabled: String,
    val manualIpMode: String,
    val scanLanBtn: String,
    val ersatzHostLabel: String,
    val portLabel: String,

    val m3uUrlLabel: String,
    val xmlTvUrlLabel: String,
    val xtreamServerUrlLabel: String,
    val xtreamUsernameLabel: String,
    val xtreamPasswordLabel: String,
    val stalkerPortalUrlLabel: String,
    val stalkerMacLabel: String,

    val saveAndSyncGuide1Btn: String,
    val saveAndSyncGuide2Btn: String,

    val pushedStalkerTitle: String,
    val pushedStalkerDesc: String,
    val refreshGuide2NowBtn: String,

    val srtSectionTitle: String,
    val srtSectionSubtitle: String,
    val srtLatencyLabel: String,
    val applySrtLatencyBtn: String,

    val infoScreenTitle: String,
    val infoScreenSubtitle: String,
    val infoOwnerLabel: String,

    val infoContactCardTitle: String,
    val infoContactEmailLabel: String,
    val infoSupportEmailLabel: String,
    val infoGeneralEmailLabel: String,
    val infoMainWebsiteLabel: String,
    val infoOpenWebsiteBtn: String,

    val infoLicensePortalCardTitle: String,
    val infoLicensePortalDesc: String,
    val infoOpenLicensePortalBtn: String,

    val infoDeviceCardTitle: String,
    val infoGoToSettingsBtn: String,

    // ── Контент ────────────────────────────────────────────────────────────
    val contentAllTab: String,
    val contentLiveTab: String,
    val contentVodTab: String,
    val contentSeriesTab: String,
    val searchBtn: String,
    val searchPlaceholder: String,
    val clearSearchBtn: String,

    val categoriesSidebarTitle: String,
    val pageIndicator: (current: Int, total: Int, itemCount: Int) -> String,
    val prevPageBtn: String,
    val nextPageBtn: String
)

/**
 * The default factory runs only when a composable reads this local with no provider above it, so
 * such reads get the French record; any other language appears only where a value is provided
 * explicitly, for example the result of stringsForLanguage. Because the factory is a lambda,
 * FrenchStrings is read at first use rather than here. That matters because top-level values in
 * this file initialise in textual order, and FrenchStrings is assigned further down. Being a
 * static local, providing a new record recomposes the whole subtree under the provider, not only
 * the composables that read it.
 */
val LocalAppStrings = staticCompositionLocalOf { FrenchStrings }

/**
 * Returns one of the three shared top-level instances, always the same object for the same
 * constant, so results may be compared with === and held freely. The when is an expression over an
 * enum with no else branch, which compiles only because all three constants are covered. Adding a
 * constant to AppLanguage therefore stops compilation here until a matching record and branch
 * exist. Combined with AppLanguage.fromCode, any stored or received code reaches a record, since
 * unknown codes have already become FR before this function is called.
 */
fun stringsForLanguage(lang: AppLanguage): AppStrings = when (lang) {
    // A code such as "fr" or "FR" resolves to this branch through fromCode's case-insensitive
    // match. So does any unrecognised code such as "de", because fromCode returns FR when no entry
    // matches. French is therefore both a real choice and the fallback, and it is the same record
    // LocalAppStrings supplies when nothing is provided.
    AppLanguage.FR -> FrenchStrings
    // Reached for "en", "En" or "EN", since fromCode compares with ignoreCase. Every field of the
    // returned record is English, including the formatted ones, so pageIndicator(2, 5, 120) produces
    // "Page 2/5 (120)", the same shape as the French output.
    AppLanguage.EN -> EnglishStrings
    // Reached only for a code equal to "es" ignoring case. This is the one record whose pageIndicator
    // wording differs from the others, using an abbreviated prefix, so the page label does not
    // start with the same word in every language.
    AppLanguage.ES -> SpanishStrings
}

/**
 * French record, the one used whenever no other is provided or the code is unknown. Each argument
 * is passed by name, so its order need not match the declaration. AppStrings gives no field a
 * default, so every field added to the class must be filled here and in the two other records or
 * compilation fails. The lambdas only interpolate their arguments: demoBannerTitle(1, 40) yields a
 * sentence ending in "(1 / 40 canaux affichés)", and licenseActiveBadgeCount(3, 5) yields "LICENCE
 * ACTIVE (3/5 POSTES)". The channel limit of 2 in the demo and suspended texts is literal text,
 * not an argument.
 */
val FrenchStrings = AppStrings(
    language = AppLanguage.FR,
    allGroup = "Tous",
    favoritesGroup = "Favoris",
    tabGuide1 = "Guide 1",
    tabGuide2 = "Guide 2",
    licenseActiveBadge = "LICENCE ACTIVE",
    demoBadge2Channels = "DÉMO (2 CANAUX)",
    licenseSuspendedBadge = "LICENCE SUSPENDUE",
    demoBannerTitle = { onScreen, total -> "VERSION DÉMO : Limitée à 2 canaux dans la liste ($onScreen / $total canaux affichés)" },
    demoBannerSubtitle = "Entrez votre numéro de série dans Paramètres pour débloquer tous les canaux et toutes les fonctionnalités.",
    suspendedBannerTitle = { onScreen, total -> "LICENCE SUSPENDUE : Accès limité à 2 canaux dans la liste ($onScreen / $total canaux affichés)" },
    suspendedBannerSubtitle = "Cette licence a été suspendue par l'administrateur. Contactez votre fournisseur ou vérifiez son état dans Paramètres.",
    activateSerialBtn = "Activer Numéro de Série",
    refreshBtn = "Rafraîchir",
    liveLabel = "En cours",
    nextLabel = "Suivant",
    noNextEpg = "Pas de données EPG suivantes",
    selectChannelHint = "Sélectionnez un canal pour afficher les détails du programme EPG.",
    favoriteBtn = "★ Favori",
    removeFavoriteBtn = "Retirer Favori",
    okToEdit = "OK pour modifier",
    settingsMainTitle = "Paramètres, Démarrage, Langue, Licence & Sources IPTV",
    generalAndStartupTitle = "Général, Langue & Comportement au Démarrage (Windows PC)",
    generalAndStartupSubtitle = "Choisissez la langue de l'interface et les options de lancement automatique",
    languageLabel = "Langue de l'application :",
    launchOnBootLabel = "Ouvrir CalviVo au démarrage de Windows",
    autoPlayLastChannelLabel = "Démarrer le dernier canal sélectionné automatiquement",
    autoUpdateLabel = "Mise à jour logicielle automatique (Windows PC)",
    checkUpdateBtn = "Vérifier mise à jour",
    installUpdateBtn = "Télécharger & Installer la mise à jour",
    enabledText = "Activé",
    disabledText = "Désactivé",
    licenseCardTitle = "Licence CalviVo (Mode Démo 2 Canaux vs Version Complète)",
    licenseActiveBadgeCount = { usedDevices, maxDevices -> "LICENCE ACTIVE ($usedDevices/$maxDevices POSTES)" },
    demoModeBadge2Channels = "MODE DÉMO (LIMITÉ À 2 CANAUX)",
    licenseSuspendedModeBadge = "LICENCE SUSPENDUE (LIMITÉE À 2 CANAUX)",
    licenseHolderLabel = "Titulaire",
    serialNumberLabel = "Numéro de Série (ex: DIVINI-XXXX-XXXX-XXXX)",
    serialNumberPlaceholder = "Saisir votre numéro de série DIVINI-XXXX-XXXX-XXXX",
    clientPortalHint = "Portail Client (gérer ou libérer vos postes lors d'un changement d'appareil) : http://portal.iptvapp.example:8080  •  Activation : http://activation.iptvapp.example:8080",
    verifyBtn = "Vérifier",
    deactivateDeviceBtn = "Désactiver ce poste",
    guide1CardTitle = "Source Guide 1 (ErsatzTV Auto-Scan 8409, M3U, Xtream Codes ou Stalker Portal)",
    guide2CardTitle = "Source Guide 2 (M3U / XMLTV, Xtream Codes, Stalker Portal ou ErsatzTV)",
    lastSyncPrefix = "Dernière synchronisation :",
    noSyncRecorded = "Aucune synchronisation enregistrée",
    providerTypeLabel = "Type de source :",
    autoDiscoveryEnabled = "Auto-Scan LAN Activé (Port 8409)",
    manualIpMode = "Mode IP Manuelle",
    scanLanBtn = "Scanner le réseau local (8409)",
    ersatzHostLabel = "Hôte / IP ErsatzTV (ex: 192.168.2.73)",
    portLabel = "Port (Défaut: 8409)",
    m3uUrlLabel = "URL de la Playlist M3U / M3U8 (HTTP, HLS, MPEG-TS, SRT srt://...)",
    xmlTvUrlLabel = "URL du Guide EPG XMLTV (.xml ou .xml.gz)",
    xtreamServerUrlLabel = "URL du Serveur Xtream Codes (ex: http://serveur.com:8080)",
    xtreamUsernameLabel = "Nom d'utilisateur Xtream",
    xtreamPasswordLabel = "Mot de passe Xtream",
    stalkerPortalUrlLabel = "URL du Portail Stalker / MAG (ex: http://serveur.com/stalker_portal/c/)",
    stalkerMacLabel = "Adresse MAC Stalker (ex: 00:1A:79:XX:XX:XX)",
    saveAndSyncGuide1Btn = "Enregistrer & Synchroniser Guide 1",
    saveAndSyncGuide2Btn = "Enregistrer & Synchroniser Guide 2",
    pushedStalkerTitle = "📡 Source préconfigurée automatiquement à distance par votre licence",
    pushedStalkerDesc = "Actif tant que la licence et cet appareil sont activés — paramètres protégés et coupés automatiquement à la désactivation ou à l'expiration.",
    refreshGuide2NowBtn = "🔄 Actualiser ce guide maintenant",
    srtSectionTitle = "Moteur Media3 ExoPlayer & Protocole SRT (libsrt / srtdroid)",
    srtSectionSubtitle = "Paramètres de latence par défaut pour les flux srt://host:port",
    srtLatencyLabel = "Latence SRT par défaut (ms)",
    applySrtLatencyBtn = "Appliquer Latence SRT",
    infoScreenTitle = "À propos de CalviVo, Contact & Gestion de Licences",
    infoScreenSubtitle = "Assistance technique, site officiel et portail libre-service pour gérer vos appareils",
    infoOwnerLabel = "Propriétaire & créateur de CalviVo :",
    infoContactCardTitle = "Coordonnées de Contact & Site Web Principal",
    infoContactEmailLabel = "Support technique :",
    infoSupportEmailLabel = "Support technique :",
    infoGeneralEmailLabel = "Informations générales :",
    infoMainWebsiteLabel = "Site Web Principal :",
    infoOpenWebsiteBtn = "Ouvrir www.iptvapp.example",
    infoLicensePortalCardTitle = "Portail Utilisateur — Gestion des Licences & Appareils",
    infoLicensePortalDesc = "Connectez-vous avec votre courriel et votre mot de passe pour consulter vos licences actives, renommer vos téléviseurs ou libérer un poste lors d'un changement d'appareil.",
    infoOpenLicensePortalBtn = "Ouvrir portal.iptvapp.example:8080",
    infoDeviceCardTitle = "Informations de cet Appareil (à communiquer au support si besoin)",
    infoGoToSettingsBtn = "⚙ Aller aux Paramètres",
    contentAllTab = "Tout",
    contentLiveTab = "📺 Direct",
    contentVodTab = "🎬 Films VOD",
    contentSeriesTab = "📺 Séries",
    searchBtn = "🔍 Rechercher",
    searchPlaceholder = "Rechercher une chaîne, un film, une série ou un groupe...",
    clearSearchBtn = "✕ Effacer",
    categoriesSidebarTitle = "GROUPES & CATÉGORIES",
    pageIndicator = { current, total, itemCount -> "Page $current/$total ($itemCount)" },
    prevPageBtn = "◀ Préc.",
    nextPageBtn = "Suiv. ▶"
)

/**
 * English record, chosen only when the code resolves to EN. Its fields mirror the French ones one
 * for one. Its language is EN, so a consumer holding only the record can tell its language; that value
 * must match the constant stringsForLanguage maps to this record. AppStrings is a data class whose
 * function-typed fields compare by reference. So this record is unequal to any other built from
 * fresh lambdas even with identical text, while a copy() that keeps these lambdas still compares
 * equal. For example, suspendedBannerTitle(2, 40) gives a message ending "(2 / 40 channels shown)".
 */
val EnglishStrings = AppStrings(
    language = AppLanguage.EN,
    allGroup = "All",
    favoritesGroup = "Favorites",
    tabGuide1 = "Guide 1",
    tabGuide2 = "Guide 2",
    licenseActiveBadge = "LICENSE ACTIVE",
    demoBadge2Channels = "DEMO (2 CHANNELS)",
    licenseSuspendedBadge = "LICENSE SUSPENDED",
    demoBannerTitle = { onScreen, total -> "DEMO VERSION: Limited to 2 channels in the list ($onScreen / $total channels shown)" },
    demoBannerSubtitle = "Enter your serial number in Settings to unlock all channels and features.",
    suspendedBannerTitle = { onScreen, total -> "LICENSE SUSPENDED: Limited to 2 channels in the list ($onScreen / $total channels shown)" },
    suspendedBannerSubtitle = "This license has been suspended by the administrator. Contact your provider or check its status in Settings.",
    activateSerialBtn = "Activate Serial Number",
    refreshBtn = "Refresh",
    liveLabel = "Now Playing",
    nextLabel = "Next",
    noNextEpg = "No upcoming EPG data",
    selectChannelHint = "Select a channel to view EPG program details.",
    favoriteBtn = "★ Favorite",
    removeFavoriteBtn = "Remove Favorite",
    okToEdit = "OK to edit",
    settingsMainTitle = "Settings, Startup, Language, License & IPTV Sources",
    generalAndStartupTitle = "General, Language & Startup Behavior (Windows PC)",
    generalAndStartupSubtitle = "Select interface language and automatic startup options",
    languageLabel = "Application Language:",
    launchOnBootLabel = "Launch CalviVo on Windows startup",
    autoPlayLastChannelLabel = "Automatically play last selected channel on startup",
    autoUpdateLabel = "Automatic software update (Windows PC)",
    checkUpdateBtn = "Check for update",
    installUpdateBtn = "Download & Install Update",
    enabledText = "Enabled",
    disabledText = "Disabled",
    licenseCardTitle = "CalviVo License (2-Channel Demo Mode vs Full Version)",
    licenseActiveBadgeCount = { usedDevices, maxDevices -> "LICENSE ACTIVE ($usedDevices/$maxDevices DEVICES)" },
    demoModeBadge2Channels = "DEMO MODE (LIMITED TO 2 CHANNELS)",
    licenseSuspendedModeBadge = "LICENSE SUSPENDED (LIMITED TO 2 CHANNELS)",
    licenseHolderLabel = "Holder",
    serialNumberLabel = "Serial Number (e.g. DIVINI-XXXX-XXXX-XXXX)",
    serialNumberPlaceholder = "Enter your serial number DIVINI-XXXX-XXXX-XXXX",
    clientPortalHint = "Client Portal (manage or release your devices when changing PC / TV): http://portal.iptvapp.example:8080  •  Activation: http://activation.iptvapp.example:8080",
    verifyBtn = "Verify",
    deactivateDeviceBtn = "Deactivate this device",
    guide1CardTitle = "Guide 1 Source (ErsatzTV Auto-Scan 8409, M3U, Xtream Codes or Stalker Portal)",
    guide2CardTitle = "Guide 2 Source (M3U / XMLTV, Xtream Codes, Stalker Portal or ErsatzTV)",
    lastSyncPrefix = "Last sync:",
    noSyncRecorded = "No synchronization recorded",
    providerTypeLabel = "Source Type:",
    autoDiscoveryEnabled = "LAN Auto-Scan Enabled (Port 8409)",
    manualIpMode = "Manual IP Mode",
    scanLanBtn = "Scan local network (8409)",
    ersatzHostLabel = "ErsatzTV Host / IP (e.g. 192.168.2.73)",
    portLabel = "Port (Default: 8409)",
    m3uUrlLabel = "M3U / M3U8 Playlist URL (HTTP, HLS, MPEG-TS, SRT srt://...)",
    xmlTvUrlLabel = "XMLTV EPG Guide URL (.xml or .xml.gz)",
    xtreamServerUrlLabel = "Xtream Codes Server URL (e.g. http://server.com:8080)",
    xtreamUsernameLabel = "Xtream Username",
    xtreamPasswordLabel = "Xtream Password",
    stalkerPortalUrlLabel = "Stalker / MAG Portal URL (e.g. http://server.com/stalker_portal/c/)",
    stalkerMacLabel = "Stalker MAC Address (e.g. 00:1A:79:XX:XX:XX)",
    saveAndSyncGuide1Btn = "Save & Sync Guide 1",
    saveAndSyncGuide2Btn = "Save & Sync Guide 2",
    pushedStalkerTitle = "📡 Source preconfigured remotely by your license",
    pushedStalkerDesc = "Active while your license and this device remain enabled — settings are protected and automatically disabled upon deactivation or expiration.",
    refreshGuide2NowBtn = "🔄 Refresh this guide now",
    srtSectionTitle = "Media3 ExoPlayer Engine & SRT Protocol (libsrt / srtdroid)",
    srtSectionSubtitle = "Default latency settings for srt://host:port streams",
    srtLatencyLabel = "Default SRT Latency (ms)",
    applySrtLatencyBtn = "Apply SRT Latency",
    infoScreenTitle = "About CalviVo, Contact & License Management",
    infoScreenSubtitle = "Technical support, official website and self-service portal to manage your devices",
    infoOwnerLabel = "Owner & creator of CalviVo:",
    infoContactCardTitle = "Contact Information & Official Website",
    infoContactEmailLabel = "Technical Support:",
    infoSupportEmailLabel = "Technical Support:",
    infoGeneralEmailLabel = "General Information:",
    infoMainWebsiteLabel = "Main Website:",
    infoOpenWebsiteBtn = "Open www.iptvapp.example",
    infoLicensePortalCardTitle = "User Portal — License & Device Management",
    infoLicensePortalDesc = "Sign in with your email and password to view your active licenses, rename your devices, or release a device slot when changing PC / TV.",
    infoOpenLicensePortalBtn = "Open portal.iptvapp.example:8080",
    infoDeviceCardTitle = "Device Information (for support reference)",
    infoGoToSettingsBtn = "⚙ Go to Settings",
    contentAllTab = "All",
    contentLiveTab = "📺 Live TV",
    contentVodTab = "🎬 VOD Movies",
    contentSeriesTab = "📺 Series",
    searchBtn = "🔍 Search",
    searchPlaceholder = "Search channel, movie, series or group...",
    clearSearchBtn = "✕ Clear",
    categoriesSidebarTitle = "GROUPS & CATEGORIES",
    pageIndicator = { current, total, itemCount -> "Page $current/$total ($itemCount)" },
    prevPageBtn = "◀ Prev.",
    nextPageBtn = "Next ▶"
)

/**
 * Spanish record, chosen only when the code resolves to ES, with language set to match. Like the
 * others, it repeats the demo limit of 2 as literal text in demoBadge2Channels, demoBannerTitle,
 * suspendedBannerTitle, demoModeBadge2Channels, licenseSuspendedModeBadge and licenseCardTitle, so keeping the three
 * records consistent means editing each one by hand. Its formatted fields take the same arguments
 * in the same order as the other records. For instance, licenseActiveBadgeCount(3, 5) gives "LICENCIA
 * ACTIVA (3/5 DISPOSITIVOS)" and pageIndicator(2, 5, 120) gives "Pág. 2/5 (120)".
 */
val SpanishStrings = AppStrings(
    language = AppLanguage.ES,
    allGroup = "Todos",
    favoritesGroup = "Favoritos",
    tabGuide1 = "Guía 1",
    tabGuide2 = "Guía 2",
    licenseActiveBadge = "LICENCIA ACTIVA",
    demoBadge2Channels = "DEMO (2 CANALES)",
    licenseSuspendedBadge = "LICENCIA SUSPENDIDA",
    demoBannerTitle = { onScreen, total -> "VERSIÓN DEMO: Limitada a 2 canales en la lista ($onScreen / $total canales mostrados)" },
    demoBannerSubtitle = "Ingrese su número de serie en Ajustes para desbloquear todos los canales y funciones.",
    suspendedBannerTitle = { onScreen, total -> "LICENCIA SUSPENDIDA: Limitada a 2 canales en la lista ($onScreen / $total canales mostrados)" },
    suspendedBannerSubtitle = "Esta licencia ha sido suspendida por el administrador. Contacte a su proveedor o verifique su estado en Ajustes.",
    activateSerialBtn = "Activar Número de Serie",
    refreshBtn = "Actualizar",
    liveLabel = "En vivo",
    nextLabel = "Siguiente",
    noNextEpg = "Sin datos EPG siguientes",
    selectChannelHint = "Seleccione un canal para ver los detalles del programa EPG.",
    favoriteBtn = "★ Favorito",
    removeFavoriteBtn = "Quitar Favorito",
    okToEdit = "OK para editar",
    settingsMainTitle = "Ajustes, Inicio, Idioma, Licencia y Fuentes IPTV",
    generalAndStartupTitle = "General, Idioma y Comportamiento al Iniciar (Windows PC)",
    generalAndStartupSubtitle = "Seleccione el idioma de la interfaz y las opciones de inicio automático",
    languageLabel = "Idioma de la aplicación:",
    launchOnBootLabel = "Abrir CalviVo al iniciar Windows",
    autoPlayLastChannelLabel = "Iniciar el último canal seleccionado automáticamente",
    autoUpdateLabel = "Actualización automática de software (Windows PC)",
    checkUpdateBtn = "Buscar actualización",
    installUpdateBtn = "Descargar e Instalar Actualización",
    enabledText = "Activado",
    disabledText = "Desactivado",
    licenseCardTitle = "Licencia CalviVo (Modo Demo 2 Canales vs Versión Completa)",
    licenseActiveBadgeCount = { usedDevices, maxDevices -> "LICENCIA ACTIVA ($usedDevices/$maxDevices DISPOSITIVOS)" },
    demoModeBadge2Channels = "MODO DEMO (LIMITADO A 2 CANALES)",
    licenseSuspendedModeBadge = "LICENCIA SUSPENDIDA (LIMITADA A 2 CANALES)",
    licenseHolderLabel = "Titular",
    serialNumberLabel = "Número de Serie (ej: DIVINI-XXXX-XXXX-XXXX)",
    serialNumberPlaceholder = "Ingrese su número de serie DIVINI-XXXX-XXXX-XXXX",
    clientPortalHint = "Portal de Clientes (administrar o liberar dispositivos al cambiar de PC / TV): http://portal.iptvapp.example:8080  •  Activación: http://activation.iptvapp.example:8080",
    verifyBtn = "Verificar",
    deactivateDeviceBtn = "Desactivar este dispositivo",
    guide1CardTitle = "Fuente Guía 1 (ErsatzTV Auto-Scan 8409, M3U, Xtream Codes o Stalker Portal)",
    guide2CardTitle = "Fuente Guía 2 (M3U / XMLTV, Xtream Codes, Stalker Portal o ErsatzTV)",
    lastSyncPrefix = "Última sincronización:",
    noSyncRecorded = "Sin sincronización registrada",
    providerTypeLabel = "Tipo de fuente:",
    autoDiscoveryEnabled = "Auto-Scan LAN Activado (Puerto 8409)",
    manualIpMode = "Modo IP Manual",
    scanLanBtn = "Escanear red local (8409)",
    ersatzHostLabel = "Host / IP ErsatzTV (ej: 192.168.2.73)",
    portLabel = "Puerto (Defecto: 8409)",
    m3uUrlLabel = "URL de Lista M3U / M3U8 (HTTP, HLS, MPEG-TS, SRT srt://...)",
    xmlTvUrlLabel = "URL de Guía EPG XMLTV (.xml o .xml.gz)",
    xtreamServerUrlLabel = "URL del Servidor Xtream Codes (ej: http://servidor.com:8080)",
    xtreamUsernameLabel = "Usuario Xtream",
    xtreamPasswordLabel = "Contraseña Xtream",
    stalkerPortalUrlLabel = "URL del Portal Stalker / MAG (ej: http://servidor.com/stalker_portal/c/)",
    stalkerMacLabel = "Dirección MAC Stalker (ej: 00:1A:79:XX:XX:XX)",
    saveAndSyncGuide1Btn = "Guardar y Sincronizar Guía 1",
    saveAndSyncGuide2Btn = "Guardar y Sincronizar Guía 2",
    pushedStalkerTitle = "📡 Fuente preconfigurada remotamente por su licencia",
    pushedStalkerDesc = "Activa mientras la licencia y este dispositivo estén habilitados — ajustes protegidos y desactivados automáticamente al desactivar o expirar.",
    refreshGuide2NowBtn = "🔄 Actualizar esta guía ahora",
    srtSectionTitle = "Motor Media3 ExoPlayer y Protocolo SRT (libsrt / srtdroid)",
    srtSectionSubtitle = "Ajustes de latencia predeterminados para flujos srt://host:port",
    srtLatencyLabel = "Latencia SRT predeterminada (ms)",
    applySrtLatencyBtn = "Aplicar Latencia SRT",
    infoScreenTitle = "Acerca de CalviVo, Contacto y Gestión de Licencias",
    infoScreenSubtitle = "Soporte técnico, sitio web oficial y portal de autoservicio para administrar sus dispositivos",
    infoOwnerLabel = "Propietario y creador de CalviVo:",
    infoContactCardTitle = "Información de Contacto y Sitio Web Principal",
    infoContactEmailLabel = "Soporte técnico:",
    infoSupportEmailLabel = "Soporte técnico:",
    infoGeneralEmailLabel = "Información general:",
    infoMainWebsiteLabel = "Sitio Web Principal:",
    infoOpenWebsiteBtn = "Abrir www.iptvapp.example",
    infoLicensePortalCardTitle = "Portal de Usuario — Gestión de Licencias y Dispositivos",
    infoLicensePortalDesc = "Inicie sesión con su correo y contraseña para ver sus licencias activas, renombrar sus dispositivos o liberar un puesto al cambiar de PC / TV.",
    infoOpenLicensePortalBtn = "Abrir portal.iptvapp.example:8080",
    infoDeviceCardTitle = "Información de este Dispositivo (para soporte técnico)",
    infoGoToSettingsBtn = "⚙ Ir a Ajustes",
    contentAllTab = "Todo",
    contentLiveTab = "📺 En Vivo",
    contentVodTab = "🎬 Películas VOD",
    contentSeriesTab = "📺 Series",
    searchBtn = "🔍 Buscar",
    searchPlaceholder = "Buscar canal, película, serie o grupo...",
    clearSearchBtn = "✕ Limpiar",
    categoriesSidebarTitle = "GRUPOS Y CATEGORÍAS",
    pageIndicator = { current, total, itemCount -> "Pág. $current/$total ($itemCount)" },
    prevPageBtn = "◀ Ant.",
    nextPageBtn = "Sig. ▶"
)
