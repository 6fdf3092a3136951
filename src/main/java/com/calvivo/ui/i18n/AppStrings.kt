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

/** Toutes les chaînes de l'interface utilisateur */
data class AppStrings(
    val lang: AppLanguage,
    // ── Categories & Tabs ──
    val catAll: String,
    val catFavorites: String,
    val catGuide1: String,
    val catGuide2: String,
    // ── Top Info Bar / Warnings ──
    val statusActive: String,
    val statusDemo: String,
    val statusSuspended: String,
    val demoInfo: (onScreen: Int, total: Int) -> String,
    val activateSerialMsg: String,
    val suspendedDemoMsg: (onScreen: Int, total: Int) -> String,
    val suspendedMessage: String,
    val btnActivateSerial: String,
    val refresh: String,
    // ── EPG Panel ──
    val nowPlaying: String,
    val next: String,
    val noUpcomingEpg: String,
    val selectChannelEpg: String,
    val favoriteStar: String,
    val removeFavorite: String,
    val okToEdit: String,
    // ── Settings Panel Tabs & Body ──
    val settingsTitle: String,
    val settingsGeneralTitle: String,
    val settingsGeneralSubtitle: String,
    val appLanguageLabel: String,
    val autoStartWindowsLabel: String,
    val resumeLastChannelLabel: String,
    val autoUpdateTitle: String,
    val checkForUpdates: String,
    val downloadAndInstallUpdate: String,
    val enabled: String,
    val disabled: String,
    // ── License Panel ──
    val licenseTitle: String,
    val activeDevicesInfo: (activated: Int, max: Int) -> String,
    val demoLimitedInfo: String,
    val suspendedLimitedInfo: String,
    val ownerLabel: String,
    val serialLabel: String,
    val serialPlaceholder: String,
    val serialHelpMsg: String,
    val btnVerify: String,
    val btnDeleteLicense: String,
    // ── Sources Panel ──
    val guide1Title: String,
    val guide2Title: String,
    val lastSyncLabel: String,
    val noSyncPerformed: String,
    val sourceTypeLabel: String,
    val sourceTypeLanScan: String,
    val sourceTypeManual: String,
    val btnScanLan: String,
    val fieldHostLabel: String,
    val fieldPortLabel: String,
    val fieldStandardUrl: String,
    val fieldXmlTvUrl: String,
    val fieldXtreamUrl: String,
    val fieldXtreamUsername: String,
    val fieldXtreamPassword: String,
    val fieldStalkerUrl: String,
    val fieldStalkerMac: String,
    val btnSaveAndSyncGuide1: String,
    val btnSaveAndSyncGuide2: String,
    val pushedSourceInfo: String,
    val pushedSourceHelp: String,
    val btnRefreshGuide: String,
    // ── Advanced Panel ──
    val exoPlayerTitle: String,
    val exoPlayerSubtitle: String,
    val srtLatencyLabel: String,
    val btnApplySrtLatency: String,
    // ── About Panel ──
    val aboutTitle: String,
    val aboutSubtitle: String,
    val creatorLabel: String,
    val contactTitle: String,
    val aboutTechnicalSupport: String,
    val supportLabel: String,
    val generalInfoLabel: String,
    val mainWebsiteLabel: String,
    val btnOpenSite: String,
    val userPortalTitle: String,
    val userPortalDesc: String,
    val btnOpenUserPortal: String,
    val windowsDeviceInfo: String,
    // ── EPG Guide Overlay Items ──
    val goToSettings: String,
    val epgCatAll: String,
    val epgCatLive: String,
    val epgCatVod: String,
    val epgCatSeries: String,
    val searchLabel: String,
    val searchPlaceholder: String,
    val clearSearch: String,
    val groupsAndCategories: String,
    val pageInfo: (current: Int, total: Int, totalItems: Int) -> String,
    val prevPager: String,
    val nextPager: String,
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
    // returned record is English, including the formatted ones, so pageInfo(2, 5, 120) produces
    // "Page 2/5 (120)", the same shape as the French output.
    AppLanguage.EN -> EnglishStrings
    // Reached only for a code equal to "es" ignoring case. This is the one record whose pageInfo
    // wording differs from the others, using an abbreviated prefix, so the page label does not
    // start with the same word in every language.
    AppLanguage.ES -> SpanishStrings
}

/**
 * French record, the one used whenever no other is provided or the code is unknown. Each argument
 * is passed by name, so its order need not match the declaration. AppStrings gives no field a
 * default, so every field added to the class must be filled here and in the two other records or
 * compilation fails. The lambdas only interpolate their arguments: demoInfo(1, 40) yields a
 * sentence ending in "(1 / 40 canaux affichés)", and activeDevicesInfo(3, 5) yields "LICENCE
 * ACTIVE (3/5 POSTES)". The channel limit of 2 in the demo and suspended texts is literal text,
 * not an argument.
 */
val FrenchStrings = AppStrings(
    lang = AppLanguage.FR,
    catAll = "Tous",
    catFavorites = "Favoris",
    catGuide1 = "Guide 1",
    catGuide2 = "Guide 2",
    statusActive = "LICENCE ACTIVE",
    statusDemo = "DÉMO (2 CANAUX)",
    statusSuspended = "LICENCE SUSPENDUE",
    demoInfo = { onScreen, total -> "VERSION DÉMO : Limitée à 2 canaux dans la liste ($onScreen / $total canaux affichés)" },
    activateSerialMsg = "Entrez votre numéro de série dans Paramètres pour débloquer tous les canaux et toutes les fonctionnalités.",
    suspendedDemoMsg = { onScreen, total -> "LICENCE SUSPENDUE : Accès limité à 2 canaux dans la liste ($onScreen / $total canaux affichés)" },
    suspendedMessage = "Cette licence a été suspendue par l'administrateur. Contactez votre fournisseur ou vérifiez son état dans Paramètres.",
    btnActivateSerial = "Activer Numéro de Série",
    refresh = "Rafraîchir",
    nowPlaying = "En cours",
    next = "Suivant",
    noUpcomingEpg = "Pas de données EPG suivantes",
    selectChannelEpg = "Sélectionnez un canal pour afficher les détails du programme EPG.",
    favoriteStar = "★ Favori",
    removeFavorite = "Retirer Favori",
    okToEdit = "OK pour modifier",
    settingsTitle = "Paramètres, Démarrage, Langue, Licence & Sources IPTV",
    settingsGeneralTitle = "Général, Langue & Comportement au Démarrage (Windows PC)",
    settingsGeneralSubtitle = "Choisissez la langue de l'interface et les options de lancement automatique",
    appLanguageLabel = "Langue de l'application :",
    autoStartWindowsLabel = "Ouvrir CalviVo au démarrage de Windows",
    resumeLastChannelLabel = "Démarrer le dernier canal sélectionné automatiquement",
    autoUpdateTitle = "Mise à jour logicielle automatique (Windows PC)",
    checkForUpdates = "Vérifier mise à jour",
    downloadAndInstallUpdate = "Télécharger & Installer la mise à jour",
    enabled = "Activé",
    disabled = "Désactivé",
    licenseTitle = "Licence CalviVo (Mode Démo 2 Canaux vs Version Complète)",
    activeDevicesInfo = { a, m -> "LICENCE ACTIVE ($a/$m POSTES)" },
    demoLimitedInfo = "MODE DÉMO (LIMITÉ À 2 CANAUX)",
    suspendedLimitedInfo = "LICENCE SUSPENDUE (LIMITÉE À 2 CANAUX)",
    ownerLabel = "Titulaire",
    serialLabel = "Numéro de Série (ex: DIVINI-XXXX-XXXX-XXXX)",
    serialPlaceholder = "Saisir votre numéro de série DIVINI-XXXX-XXXX-XXXX",
    serialHelpMsg = "Portail Client (gérer ou libérer vos postes lors d'un changement d'appareil) : http://portal.iptvapp.example:8080  •  Activation : http://activation.iptvapp.example:8080",
    btnVerify = "Vérifier",
    btnDeleteLicense = "Désactiver ce poste",
    guide1Title = "Source Guide 1 (ErsatzTV Auto-Scan 8409, M3U, Xtream Codes ou Stalker Portal)",
    guide2Title = "Source Guide 2 (M3U / XMLTV, Xtream Codes, Stalker Portal ou ErsatzTV)",
    lastSyncLabel = "Dernière synchronisation :",
    noSyncPerformed = "Aucune synchronisation enregistrée",
    sourceTypeLabel = "Type de source :",
    sourceTypeLanScan = "Auto-Scan LAN Activé (Port 8409)",
    sourceTypeManual = "Mode IP Manuelle",
    btnScanLan = "Scanner le réseau local (8409)",
    fieldHostLabel = "Hôte / IP ErsatzTV (ex: 192.168.2.73)",
    fieldPortLabel = "Port (Défaut: 8409)",
    fieldStandardUrl = "URL de la Playlist M3U / M3U8 (HTTP, HLS, MPEG-TS, SRT srt://...)",
    fieldXmlTvUrl = "URL du Guide EPG XMLTV (.xml ou .xml.gz)",
    fieldXtreamUrl = "URL du Serveur Xtream Codes (ex: http://serveur.com:8080)",
    fieldXtreamUsername = "Nom d'utilisateur Xtream",
    fieldXtreamPassword = "Mot de passe Xtream",
    fieldStalkerUrl = "URL du Portail Stalker / MAG (ex: http://serveur.com/stalker_portal/c/)",
    fieldStalkerMac = "Adresse MAC Stalker (ex: 00:1A:79:XX:XX:XX)",
    btnSaveAndSyncGuide1 = "Enregistrer & Synchroniser Guide 1",
    btnSaveAndSyncGuide2 = "Enregistrer & Synchroniser Guide 2",
    pushedSourceInfo = "📡 Source préconfigurée automatiquement à distance par votre licence",
    pushedSourceHelp = "Actif tant que la licence et cet appareil sont activés — paramètres protégés et coupés automatiquement à la désactivation ou à l'expiration.",
    btnRefreshGuide = "🔄 Actualiser ce guide maintenant",
    exoPlayerTitle = "Moteur Media3 ExoPlayer & Protocole SRT (libsrt / srtdroid)",
    exoPlayerSubtitle = "Paramètres de latence par défaut pour les flux srt://host:port",
    srtLatencyLabel = "Latence SRT par défaut (ms)",
    btnApplySrtLatency = "Appliquer Latence SRT",
    aboutTitle = "À propos de CalviVo, Contact & Gestion de Licences",
    aboutSubtitle = "Assistance technique, site officiel et portail libre-service pour gérer vos appareils",
    creatorLabel = "Propriétaire & créateur de CalviVo :",
    contactTitle = "Coordonnées de Contact & Site Web Principal",
    aboutTechnicalSupport = "Support technique :",
    supportLabel = "Support technique :",
    generalInfoLabel = "Informations générales :",
    mainWebsiteLabel = "Site Web Principal :",
    btnOpenSite = "Ouvrir www.iptvapp.example",
    userPortalTitle = "Portail Utilisateur — Gestion des Licences & Appareils",
    userPortalDesc = "Connectez-vous avec votre courriel et votre mot de passe pour consulter vos licences actives, renommer vos téléviseurs ou libérer un poste lors d'un changement d'appareil.",
    btnOpenUserPortal = "Ouvrir portal.iptvapp.example:8080",
    windowsDeviceInfo = "Informations de cet Appareil (à communiquer au support si besoin)",
    goToSettings = "⚙ Aller aux Paramètres",
    epgCatAll = "Tout",
    epgCatLive = "📺 Direct",
    epgCatVod = "🎬 Films VOD",
    epgCatSeries = "📺 Séries",
    searchLabel = "🔍 Rechercher",
    searchPlaceholder = "Rechercher une chaîne, un film, une série ou un groupe...",
    clearSearch = "✕ Effacer",
    groupsAndCategories = "GROUPES & CATÉGORIES",
    pageInfo = { c, t, total -> "Page $c/$t ($total)" },
    prevPager = "◀ Préc.",
    nextPager = "Suiv. ▶"
)

/**
 * English record, chosen only when the code resolves to EN. Its fields mirror the French ones one
 * for one. Its lang is EN, so a consumer holding only the record can tell its language; that value
 * must match the constant stringsForLanguage maps to this record. AppStrings is a data class whose
 * function-typed fields compare by reference. So this record is unequal to any other built from
 * fresh lambdas even with identical text, while a copy() that keeps these lambdas still compares
 * equal. For example, suspendedDemoMsg(2, 40) gives a message ending "(2 / 40 channels shown)".
 */
val EnglishStrings = AppStrings(
    lang = AppLanguage.EN,
    catAll = "All",
    catFavorites = "Favorites",
    catGuide1 = "Guide 1",
    catGuide2 = "Guide 2",
    statusActive = "LICENSE ACTIVE",
    statusDemo = "DEMO (2 CHANNELS)",
    statusSuspended = "LICENSE SUSPENDED",
    demoInfo = { onScreen, total -> "DEMO VERSION: Limited to 2 channels in the list ($onScreen / $total channels shown)" },
    activateSerialMsg = "Enter your serial number in Settings to unlock all channels and features.",
    suspendedDemoMsg = { onScreen, total -> "LICENSE SUSPENDED: Limited to 2 channels in the list ($onScreen / $total channels shown)" },
    suspendedMessage = "This license has been suspended by the administrator. Contact your provider or check its status in Settings.",
    btnActivateSerial = "Activate Serial Number",
    refresh = "Refresh",
    nowPlaying = "Now Playing",
    next = "Next",
    noUpcomingEpg = "No upcoming EPG data",
    selectChannelEpg = "Select a channel to view EPG program details.",
    favoriteStar = "★ Favorite",
    removeFavorite = "Remove Favorite",
    okToEdit = "OK to edit",
    settingsTitle = "Settings, Startup, Language, License & IPTV Sources",
    settingsGeneralTitle = "General, Language & Startup Behavior (Windows PC)",
    settingsGeneralSubtitle = "Select interface language and automatic startup options",
    appLanguageLabel = "Application Language:",
    autoStartWindowsLabel = "Launch CalviVo on Windows startup",
    resumeLastChannelLabel = "Automatically play last selected channel on startup",
    autoUpdateTitle = "Automatic software update (Windows PC)",
    checkForUpdates = "Check for update",
    downloadAndInstallUpdate = "Download & Install Update",
    enabled = "Enabled",
    disabled = "Disabled",
    licenseTitle = "CalviVo License (2-Channel Demo Mode vs Full Version)",
    activeDevicesInfo = { a, m -> "LICENSE ACTIVE ($a/$m DEVICES)" },
    demoLimitedInfo = "DEMO MODE (LIMITED TO 2 CHANNELS)",
    suspendedLimitedInfo = "LICENSE SUSPENDED (LIMITED TO 2 CHANNELS)",
    ownerLabel = "Holder",
    serialLabel = "Serial Number (e.g. DIVINI-XXXX-XXXX-XXXX)",
    serialPlaceholder = "Enter your serial number DIVINI-XXXX-XXXX-XXXX",
    serialHelpMsg = "Client Portal (manage or release your devices when changing PC / TV): http://portal.iptvapp.example:8080  •  Activation: http://activation.iptvapp.example:8080",
    btnVerify = "Verify",
    btnDeleteLicense = "Deactivate this device",
    guide1Title = "Guide 1 Source (ErsatzTV Auto-Scan 8409, M3U, Xtream Codes or Stalker Portal)",
    guide2Title = "Guide 2 Source (M3U / XMLTV, Xtream Codes, Stalker Portal or ErsatzTV)",
    lastSyncLabel = "Last sync:",
    noSyncPerformed = "No synchronization recorded",
    sourceTypeLabel = "Source Type:",
    sourceTypeLanScan = "LAN Auto-Scan Enabled (Port 8409)",
    sourceTypeManual = "Manual IP Mode",
    btnScanLan = "Scan local network (8409)",
    fieldHostLabel = "ErsatzTV Host / IP (e.g. 192.168.2.73)",
    fieldPortLabel = "Port (Default: 8409)",
    fieldStandardUrl = "M3U / M3U8 Playlist URL (HTTP, HLS, MPEG-TS, SRT srt://...)",
    fieldXmlTvUrl = "XMLTV EPG Guide URL (.xml or .xml.gz)",
    fieldXtreamUrl = "Xtream Codes Server URL (e.g. http://server.com:8080)",
    fieldXtreamUsername = "Xtream Username",
    fieldXtreamPassword = "Xtream Password",
    fieldStalkerUrl = "Stalker / MAG Portal URL (e.g. http://server.com/stalker_portal/c/)",
    fieldStalkerMac = "Stalker MAC Address (e.g. 00:1A:79:XX:XX:XX)",
    btnSaveAndSyncGuide1 = "Save & Sync Guide 1",
    btnSaveAndSyncGuide2 = "Save & Sync Guide 2",
    pushedSourceInfo = "📡 Source preconfigured remotely by your license",
    pushedSourceHelp = "Active while your license and this device remain enabled — settings are protected and automatically disabled upon deactivation or expiration.",
    btnRefreshGuide = "🔄 Refresh this guide now",
    exoPlayerTitle = "Media3 ExoPlayer Engine & SRT Protocol (libsrt / srtdroid)",
    exoPlayerSubtitle = "Default latency settings for srt://host:port streams",
    srtLatencyLabel = "Default SRT Latency (ms)",
    btnApplySrtLatency = "Apply SRT Latency",
    aboutTitle = "About CalviVo, Contact & License Management",
    aboutSubtitle = "Technical support, official website and self-service portal to manage your devices",
    creatorLabel = "Owner & creator of CalviVo:",
    contactTitle = "Contact Information & Official Website",
    aboutTechnicalSupport = "Technical Support:",
    supportLabel = "Technical Support:",
    generalInfoLabel = "General Information:",
    mainWebsiteLabel = "Main Website:",
    btnOpenSite = "Open www.iptvapp.example",
    userPortalTitle = "User Portal — License & Device Management",
    userPortalDesc = "Sign in with your email and password to view your active licenses, rename your devices, or release a device slot when changing PC / TV.",
    btnOpenUserPortal = "Open portal.iptvapp.example:8080",
    windowsDeviceInfo = "Device Information (for support reference)",
    goToSettings = "⚙ Go to Settings",
    epgCatAll = "All",
    epgCatLive = "📺 Live TV",
    epgCatVod = "🎬 VOD Movies",
    epgCatSeries = "📺 Series",
    searchLabel = "🔍 Search",
    searchPlaceholder = "Search channel, movie, series or group...",
    clearSearch = "✕ Clear",
    groupsAndCategories = "GROUPS & CATEGORIES",
    pageInfo = { c, t, total -> "Page $c/$t ($total)" },
    prevPager = "◀ Prev.",
    nextPager = "Next ▶"
)

/**
 * Spanish record, chosen only when the code resolves to ES, with lang set to match. Like the
 * others, it repeats the demo limit of 2 as literal text in statusDemo, demoInfo,
 * suspendedDemoMsg, demoLimitedInfo, suspendedLimitedInfo and licenseTitle, so keeping the three
 * records consistent means editing each one by hand. Its formatted fields take the same arguments
 * in the same order as the other records. For instance, activeDevicesInfo(3, 5) gives "LICENCIA
 * ACTIVA (3/5 DISPOSITIVOS)" and pageInfo(2, 5, 120) gives "Pág. 2/5 (120)".
 */
val SpanishStrings = AppStrings(
    lang = AppLanguage.ES,
    catAll = "Todos",
    catFavorites = "Favoritos",
    catGuide1 = "Guía 1",
    catGuide2 = "Guía 2",
    statusActive = "LICENCIA ACTIVA",
    statusDemo = "DEMO (2 CANALES)",
    statusSuspended = "LICENCIA SUSPENDIDA",
    demoInfo = { onScreen, total -> "VERSIÓN DEMO: Limitada a 2 canales en la lista ($onScreen / $total canales mostrados)" },
    activateSerialMsg = "Ingrese su número de serie en Ajustes para desbloquear todos los canales y funciones.",
    suspendedDemoMsg = { onScreen, total -> "LICENCIA SUSPENDIDA: Limitada a 2 canales en la lista ($onScreen / $total canales mostrados)" },
    suspendedMessage = "Esta licencia ha sido suspendida por el administrador. Contacte a su proveedor o verifique su estado en Ajustes.",
    btnActivateSerial = "Activar Número de Serie",
    refresh = "Actualizar",
    nowPlaying = "En vivo",
    next = "Siguiente",
    noUpcomingEpg = "Sin datos EPG siguientes",
    selectChannelEpg = "Seleccione un canal para ver los detalles del programa EPG.",
    favoriteStar = "★ Favorito",
    removeFavorite = "Quitar Favorito",
    okToEdit = "OK para editar",
    settingsTitle = "Ajustes, Inicio, Idioma, Licencia y Fuentes IPTV",
    settingsGeneralTitle = "General, Idioma y Comportamiento al Iniciar (Windows PC)",
    settingsGeneralSubtitle = "Seleccione el idioma de la interfaz y las opciones de inicio automático",
    appLanguageLabel = "Idioma de la aplicación:",
    autoStartWindowsLabel = "Abrir CalviVo al iniciar Windows",
    resumeLastChannelLabel = "Iniciar el último canal seleccionado automáticamente",
    autoUpdateTitle = "Actualización automática de software (Windows PC)",
    checkForUpdates = "Buscar actualización",
    downloadAndInstallUpdate = "Descargar e Instalar Actualización",
    enabled = "Activado",
    disabled = "Desactivado",
    licenseTitle = "Licencia CalviVo (Modo Demo 2 Canales vs Versión Completa)",
    activeDevicesInfo = { a, m -> "LICENCIA ACTIVA ($a/$m DISPOSITIVOS)" },
    demoLimitedInfo = "MODO DEMO (LIMITADO A 2 CANALES)",
    suspendedLimitedInfo = "LICENCIA SUSPENDIDA (LIMITADA A 2 CANALES)",
    ownerLabel = "Titular",
    serialLabel = "Número de Serie (ej: DIVINI-XXXX-XXXX-XXXX)",
    serialPlaceholder = "Ingrese su número de serie DIVINI-XXXX-XXXX-XXXX",
    serialHelpMsg = "Portal de Clientes (administrar o liberar dispositivos al cambiar de PC / TV): http://portal.iptvapp.example:8080  •  Activación: http://activation.iptvapp.example:8080",
    btnVerify = "Verificar",
    btnDeleteLicense = "Desactivar este dispositivo",
    guide1Title = "Fuente Guía 1 (ErsatzTV Auto-Scan 8409, M3U, Xtream Codes o Stalker Portal)",
    guide2Title = "Fuente Guía 2 (M3U / XMLTV, Xtream Codes, Stalker Portal o ErsatzTV)",
    lastSyncLabel = "Última sincronización:",
    noSyncPerformed = "Sin sincronización registrada",
    sourceTypeLabel = "Tipo de fuente:",
    sourceTypeLanScan = "Auto-Scan LAN Activado (Puerto 8409)",
    sourceTypeManual = "Modo IP Manual",
    btnScanLan = "Escanear red local (8409)",
    fieldHostLabel = "Host / IP ErsatzTV (ej: 192.168.2.73)",
    fieldPortLabel = "Puerto (Defecto: 8409)",
    fieldStandardUrl = "URL de Lista M3U / M3U8 (HTTP, HLS, MPEG-TS, SRT srt://...)",
    fieldXmlTvUrl = "URL de Guía EPG XMLTV (.xml o .xml.gz)",
    fieldXtreamUrl = "URL del Servidor Xtream Codes (ej: http://servidor.com:8080)",
    fieldXtreamUsername = "Usuario Xtream",
    fieldXtreamPassword = "Contraseña Xtream",
    fieldStalkerUrl = "URL del Portal Stalker / MAG (ej: http://servidor.com/stalker_portal/c/)",
    fieldStalkerMac = "Dirección MAC Stalker (ej: 00:1A:79:XX:XX:XX)",
    btnSaveAndSyncGuide1 = "Guardar y Sincronizar Guía 1",
    btnSaveAndSyncGuide2 = "Guardar y Sincronizar Guía 2",
    pushedSourceInfo = "📡 Fuente preconfigurada remotamente por su licencia",
    pushedSourceHelp = "Activa mientras la licencia y este dispositivo estén habilitados — ajustes protegidos y desactivados automáticamente al desactivar o expirar.",
    btnRefreshGuide = "🔄 Actualizar esta guía ahora",
    exoPlayerTitle = "Motor Media3 ExoPlayer y Protocolo SRT (libsrt / srtdroid)",
    exoPlayerSubtitle = "Ajustes de latencia predeterminados para flujos srt://host:port",
    srtLatencyLabel = "Latencia SRT predeterminada (ms)",
    btnApplySrtLatency = "Aplicar Latencia SRT",
    aboutTitle = "Acerca de CalviVo, Contacto y Gestión de Licencias",
    aboutSubtitle = "Soporte técnico, sitio web oficial y portal de autoservicio para administrar sus dispositivos",
    creatorLabel = "Propietario y creador de CalviVo:",
    contactTitle = "Información de Contacto y Sitio Web Principal",
    aboutTechnicalSupport = "Soporte técnico:",
    supportLabel = "Soporte técnico:",
    generalInfoLabel = "Información general:",
    mainWebsiteLabel = "Sitio Web Principal:",
    btnOpenSite = "Abrir www.iptvapp.example",
    userPortalTitle = "Portal de Usuario — Gestión de Licencias y Dispositivos",
    userPortalDesc = "Inicie sesión con su correo y contraseña para ver sus licencias activas, renombrar sus dispositivos o liberar un puesto al cambiar de PC / TV.",
    btnOpenUserPortal = "Abrir portal.iptvapp.example:8080",
    windowsDeviceInfo = "Información de este Dispositivo (para soporte técnico)",
    goToSettings = "⚙ Ir a Ajustes",
    epgCatAll = "Todo",
    epgCatLive = "📺 En Vivo",
    epgCatVod = "🎬 Películas VOD",
    epgCatSeries = "📺 Series",
    searchLabel = "🔍 Buscar",
    searchPlaceholder = "Buscar canal, película, serie o grupo...",
    clearSearch = "✕ Limpiar",
    groupsAndCategories = "GRUPOS Y CATEGORÍAS",
    pageInfo = { c, t, total -> "Pág. $c/$t ($total)" },
    prevPager = "◀ Ant.",
    nextPager = "Sig. ▶"
)
