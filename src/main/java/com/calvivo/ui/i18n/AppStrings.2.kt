/*
 * Holds the full set of user-facing texts for one language as a single immutable value, which the
 * screens read by field instead of building text themselves. Fixed labels are plain strings, while
 * texts that embed numbers are functions taking those numbers and returning the finished line. The
 * language field records which AppLanguage the set was built for, so one value carries both the
 * texts and their language.
 */
package com.calvivo.ui.i18n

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
    val demoBannerTitle: (limit: Int, days: Int) -> String,
    val demoBannerSubtitle: String,
    val suspendedBannerTitle: (accountId: Int, activeDevices: Int) -> String,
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
    val licenseActiveBadgeCount: (activeCount: Int, accountId: Int) -> String,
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
