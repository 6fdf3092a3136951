/*
 * Provides two text helpers. One folds accents and case so search terms match regardless of
 * diacritics. The other sorts a channel into series, VOD or live using id markers, URL schemes,
 * path segments, file extensions and group titles.
 *
 * Builds the main TV screen state for two independent guides, one per SourceType, and handles the
 * user actions that change it. Each guide runs the same pipeline from buildSourceGuideFlow: the
 * repository's channel catalog is tagged by category, then narrowed by category tab, group and
 * search, then merged with a rolling EPG window and a navigation slice into one SourceEpgUiState.
 * Both guides share _playingChannel and nowTicker, and zapping reads the filtered list each
 * pipeline writes into its sink flow. The init block starts a 30-second clock, runs one license
 * check first, and only after it finishes starts startup autoplay, the launch sync of each
 * configured source, the 6-hour ErsatzTV sync and the 60-second license recheck. The EPG fix
 * dialog loads external XMLTV channels, lets the user confirm matches, then saves the mappings and
 * resyncs.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import java.text.Normalizer
import java.util.Locale
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calvivo.AppContainer
import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.data.network.parser.ErsatzEpgMatcher
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.data.repository.LicenseActionState
import com.calvivo.data.repository.SyncState
import com.calvivo.data.update.AppUpdateState
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType
import com.calvivo.ui.i18n.AppLanguage
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

// Precompiled regexes used by [detectContentCategory].
private val SERIES_GROUP_REGEX = Regex("\\bs[eé]ries?\\b")
/**
 * Word boundaries keep matches to whole words, so "movies" matches but "movieset" does not.
 */
private val VOD_GROUP_REGEX = Regex("\\b(vod|movies?|films?)\\b")

// Matches any Unicode combining-diacritic mark (incl. combining accent, cedilla,
// grave…), used to fold accented characters down to their base letters for search.
private val COMBINING_DIACRITICS_REGEX = Regex("\\p{Mn}+")

/**
 * Normalize a string for accent-insensitive (and case-insensitive) matching.
 *
 * Splits composed characters into base letter + combining mark (NFD), strips those
 * combining marks, then lowercases and trims. Result: typing "ete" matches "Été",
 * "cafe" matches "Café", etc. If the input is blank, returns an empty string.
 */
internal fun normalizeSearchText(input: String): String {
  if (input.isBlank()) return ""
  // Example: "Été " becomes "Ete " after marks are stripped, then "ete" after lowercasing and
  // trimming.
  return Normalizer.normalize(input, Normalizer.Form.NFD)
    .replace(COMBINING_DIACRITICS_REGEX, "")
    .lowercase(Locale.ROOT)
    .trim()
}

/**
 * Classifies a channel as series, VOD or live from its channel id markers,
 * stream URL prefixes/extensions and group title. Series checks win over VOD.
 */
fun ChannelEntity.detectContentCategory(): ContentCategoryFilter {
  // Lowercasing with the root locale keeps matches the same whatever the device language is.
  val g = groupTitle.lowercase(Locale.ROOT)
  val u = streamUrl.lowercase(Locale.ROOT)
  val id = channelId.lowercase(Locale.ROOT)
  // Branch order matters, so a URL such as ".../series/x.mp4" hits the series rule first and is
  // never counted as VOD.
  return when {
    id.contains("_series_") ||
      u.startsWith("xtream-series://") ||
      u.startsWith("stalker-cmd://series") ||
      u.contains("/series/") ||
      g.contains("📺 séries") ||
      SERIES_GROUP_REGEX.containsMatchIn(g) -> ContentCategoryFilter.SERIES
    // Extensions count only at the very end of the URL, so ".mkv?token=1" falls through to the
    // group checks.
    id.contains("_vod_") ||
      u.startsWith("stalker-cmd://vod") ||
      u.contains("/movie/") ||
      u.endsWith(".mp4") ||
      u.endsWith(".mkv") ||
      u.endsWith(".avi") ||
      g.contains("🎬 vod") ||
      VOD_GROUP_REGEX.containsMatchIn(g) -> ContentCategoryFilter.VOD
    else -> ContentCategoryFilter.LIVE
  }
}

/**
 * The opt-in is required because buildSourceGuideFlow uses transformLatest, which
 * kotlinx.coroutines marks as experimental.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainTvViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Dependencies are taken once from the container at construction and are held for the
     * ViewModel's lifetime.
     */
    internal val repository = container.iptvRepository
    private val settingsStore = container.settingsDataStore
    internal val licenseRepository = container.licenseRepository
    private val appUpdateManager = container.appUpdateManager

    /**
     * Plain vals, so deviceId and deviceName are read once at construction and never refresh
     * afterwards.
     */
    val deviceId: String = licenseRepository.deviceId

    val deviceName: String = licenseRepository.deviceName

    val licenseActionState: StateFlow<LicenseActionState> = licenseRepository.actionState
    val appUpdateState: StateFlow<AppUpdateState> = appUpdateManager.updateState
    /**
     * Formats the version as name plus build number, for example "1.4 (Build 27)".
     */
    val currentAppVersion: String = "${appUpdateManager.currentVersionName} (Build ${appUpdateManager.currentVersionCode})"

    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves.
     * Until the first emission, .value is a default AppSettings(), and zapRelative and the EPG
     * fix dialog read .value synchronously.
     */
    val settingsState: StateFlow<AppSettings> = settingsStore.settingsFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = AppSettings()
        )

    /**
     * Updated every 30 s by the init loop. It moves the EPG window bucket and re-emits the
     * navigation slice, so current and next programs are recomputed as time passes.
     */
    private val nowTicker = MutableStateFlow(System.currentTimeMillis())

    // --- RUNTIME STATES FOR GUIDE 1 (ERSATZTV) ---
    private val ersatzCategoryFilter = MutableStateFlow(ContentCategoryFilter.ALL)
    /**
     * Group key for the ERSATZ_TV guide. GROUP_ALL_KEY disables the group facet, and
     * selectCategoryFilter resets it to that value.
     */
    private val ersatzSelectedGroup = MutableStateFlow(GROUP_ALL_KEY)
    private val ersatzSearchQuery = MutableStateFlow("")
    /**
     * Page numbers start at 1, and every filter change resets them to 1.
     */
    private val ersatzPage = MutableStateFlow(1)
    internal val ersatzSelectedChannelId = MutableStateFlow<String?>(null)
    /**
     * Written as a side effect of the ERSATZ_TV filter step and read synchronously by zapRelative.
     * It only stays current while ersatzGuideState has collectors.
     */
    private val ersatzFilteredChannels = MutableStateFlow<List<ChannelEntity>>(emptyList())

    // --- RUNTIME STATES FOR GUIDE 2 (M3U / XMLTV) ---
    private val manualCategoryFilter = MutableStateFlow(ContentCategoryFilter.ALL)
    /**
     * Group key for the MANUAL guide, with the same reset rules as the ERSATZ_TV group.
     */
    private val manualSelectedGroup = MutableStateFlow(GROUP_ALL_KEY)
    private val manualSearchQuery = MutableStateFlow("")
    private val manualPage = MutableStateFlow(1)
    internal val manualSelectedChannelId = MutableStateFlow<String?>(null)
    /**
     * The MANUAL counterpart of ersatzFilteredChannels, written by the filter step and read by
     * zapRelative.
     */
    private val manualFilteredChannels = MutableStateFlow<List<ChannelEntity>>(emptyList())

    /**
     * A single playing channel shared by both guides. Each guide pipeline keeps it only when its
     * sourceType matches the guide's own.
     */
    internal val _playingChannel = MutableStateFlow<ChannelEntity?>(null)
    val playingChannel: StateFlow<ChannelEntity?> = _playingChannel.asStateFlow()

    /**
     * Set by playChannel as well as by the startup block, so a channel the user plays before
     * startup autoplay runs stops autoplay from replacing it.
     */
    internal var hasTriggeredStartupAutoPlay = false

    /**
     * Only one short-EPG fetch is tracked at a time. A new focus debounce or a new play cancels
     * the previous job.
     */
    private var shortEpgFetchJob: Job? = null

    /**
     * Wires one guide's private state flows into a single UI state flow. The list, EPG and
     * navigation branches are combined separately so that paging or focus changes do not re-run
     * filtering. The filtered list is also written into filteredChannelsSink for zapRelative.
     */
    private fun buildSourceGuideFlow(
        sourceType: SourceType,
        categoryFilterFlow: MutableStateFlow<ContentCategoryFilter>,
        selectedGroupFlow: MutableStateFlow<String>,
        searchQueryFlow: MutableStateFlow<String>,
        pageFlow: MutableStateFlow<Int>,
        selectedChannelIdFlow: MutableStateFlow<String?>,
        filteredChannelsSink: MutableStateFlow<List<ChannelEntity>>,
        syncStateSource: StateFlow<SyncState>
    ): Flow<SourceEpgUiState> {

        // 1. GENERATE CATEGORIZED CATALOG (Single Pass to tag Content Segment)
        val originalCatalogWithCategoryFlow = SourceGuideCatalogFlow(repository.observeChannels(sourceType))

        // 2. EPG LOOKUPS BRIDGE - Refresh/Re-bind epg time windows.
        val activeWindowBucketFlow = SourceGuideBucketFlow(nowTicker).distinctUntilChanged()

        // transformLatest drops the previous query when the 15-minute bucket changes, and
        // distinctUntilChanged above means that happens only once per bucket, not on every
        // 30-second tick.
        val programsMapFlow = activeWindowBucketFlow.transformLatest { windowBucket ->
            emitSourceGuidePrograms(windowBucket, this@MainTvViewModel, sourceType)
        }

        // 3. DECOUPLED EVALUATION - Segmentation on Category filter pill selection
        val sectionCatalogFlow = combine(
            originalCatalogWithCategoryFlow,
            categoryFilterFlow
        ) { catalog, filterMode ->
            SectionCatalogBuilder()(catalog, filterMode)
        }

        // 4. Apply active list/grid deep-search facets over the selected segment
        val filteredCatalogMapper = FilteredCatalogMapper(filteredChannelsSink)
        val filteredCatalogFlow = combine(
            sectionCatalogFlow,
            selectedGroupFlow,
            searchQueryFlow
        ) { contextFilteredCatalog, groupFilter, searchText ->
            filteredCatalogMapper(contextFilteredCatalog, groupFilter, searchText)
        }

        // Reduces settings to the fields relevant to this source, so distinctUntilChanged only
        // re-emits when one of them changes.
        val leanGuideSettingsFlow = GuideSettingsSliceFlow(settingsStore.settingsFlow, sourceType).distinctUntilChanged()

        // 5. NAVIGATION SLICE - Paging and pointer focus updates only re-key this branch.
        val navSelectionFlow = combine(
            pageFlow,
            selectedChannelIdFlow,
            nowTicker,
            PlayingChannelIdFlow(_playingChannel, sourceType).distinctUntilChanged(),
            ::createGuideNavSnapshot
        )

        // 6. List slice - Must expose filteredChannels immediately; EPG may arrive later.
        val listSliceFlow = combine(
            filteredCatalogFlow,
            categoryFilterFlow,
            searchQueryFlow,
            syncStateSource,
            leanGuideSettingsFlow,
            BuildSourceGuideStateMeta()
        )

        // 7. Merge the list, EPG and navigation slices.
        return combine(
            listSliceFlow,
            programsMapFlow,
            navSelectionFlow,
            SourceGuideFlowTransform(this, sourceType)
        ).flowOn(Dispatchers.Default)
    }


    /**
     * Finds programs by epgChannelId and takes the first match in list order. Current is the first
     * program with start ≤ now < end. Next is the first program starting at or after current's
     * end, or at or after now when nothing is airing. Example: 10:00–11:00 and 11:00–12:00 at
     * 10:30 gives current = first and next = second.
     */
    internal fun enrichChannelWithEpg(
        channel: ChannelEntity,
        programsByEpgId: Map<String, List<EpgProgramEntity>>,
        now: Long
    ): ChannelWithEpg {
        // A channel with no EPG entries gets an empty window and null current and next programs.
        val chPrograms = programsByEpgId[channel.epgChannelId] ?: emptyList()
        val current = chPrograms.find { it.startTimeEpochMillis <= now && it.endTimeEpochMillis > now }
        val next = chPrograms.find { it.startTimeEpochMillis >= (current?.endTimeEpochMillis ?: now) }
        return ChannelWithEpg(channel = channel, currentProgram = current, nextProgram = next, windowPrograms = chPrograms)
    }

    // --- Category filter (pill tabs) ---
    fun selectCategoryFilter(sourceType: SourceType, filter: ContentCategoryFilter) {
        // Switching tabs also resets the group to ALL and the page to 1, because a group chosen
        // under one category may not exist under another.
        if (sourceType == SourceType.ERSATZ_TV) {
            ersatzCategoryFilter.value = filter
            ersatzSelectedGroup.value = GROUP_ALL_KEY
            ersatzPage.value = 1
        } else {
            manualCategoryFilter.value = filter
            manualSelectedGroup.value = GROUP_ALL_KEY
            manualPage.value = 1
        }
    }

    // --- Navigation Filter Controllers ---
    fun selectGroup(sourceType: SourceType, group: String) {
        // A new group resets paging to page 1.
        if (sourceType == SourceType.ERSATZ_TV) {
            ersatzSelectedGroup.value = group
            ersatzPage.value = 1
        } else {
            manualSelectedGroup.value = group
            manualPage.value = 1
        }
    }

    fun updateSearchQuery(sourceType: SourceType, query: String) {
        // Every keystroke resets paging to page 1.
        if (sourceType == SourceType.ERSATZ_TV) {
            ersatzSearchQuery.value = query
            ersatzPage.value = 1
        } else {
            manualSearchQuery.value = query
            manualPage.value = 1
        }
    }

    fun selectPage(sourceType: SourceType, page: Int) {
        // Pages below 1 are clamped to 1. No upper bound is applied here.
        val validPage = max(1, page)
        if (sourceType == SourceType.ERSATZ_TV) {
            ersatzPage.value = validPage
        } else {
            manualPage.value = validPage
        }
    }

    /**
     * Records focus for the given guide, then schedules a debounced short-EPG fetch when the
     * focused channel lacks a preview. It reads the guide's current StateFlow snapshot, so nothing
     * is fetched while that guide has no collectors and still holds its initial empty state.
     */
    fun focusChannel(sourceType: SourceType, channelId: String) {
        val flow = if (sourceType == SourceType.ERSATZ_TV) ersatzSelectedChannelId else manualSelectedChannelId
        if (flow.value != channelId) {
            flow.value = channelId
        }
        val focusedState = if (sourceType == SourceType.ERSATZ_TV) ersatzGuideState.value else manualGuideState.value
        // The playing channel is searched as well, so focus on it still resolves even when filters
        // have removed it from channelsWithEpg.
        val focusedChannel = focusedState.channelsWithEpg.find { it.channel.channelId == channelId }
            ?: focusedState.playerChannelsWithEpg.find { it.channel.channelId == channelId }
        if (focusedChannel != null) {
            // A preview counts as present only when a program is airing and the window holds at
            // least two programs, so that a next program is shown too.
            val hasShortEpgPreview = focusedChannel.currentProgram != null &&
                focusedChannel.windowPrograms.size >= 2
            if (!hasShortEpgPreview) {
                // The previous pending fetch is cancelled and a 350 ms wait is added, so fast
                // scrolling only fetches for the channel where focus settles.
                shortEpgFetchJob?.cancel()
                shortEpgFetchJob = viewModelScope.launch {
                    delay(350L)
                    repository.fetchStalkerShortEpgIfNeeded(focusedChannel.channel)
                }
            }
        }
    }

    suspend fun resolvePlayableStreamUrl(channel: ChannelEntity): String =
        repository.resolvePlayableStreamUrl(channel)

    fun playChannel(channel: ChannelEntity) {
        // Marks startup autoplay as done, so the init block will not override a channel the user
        // chose.
        hasTriggeredStartupAutoPlay = true
        shortEpgFetchJob?.cancel()
        // Setting this re-emits the navigation slice of the matching guide, which then centres its
        // player window on the channel.
        _playingChannel.value = channel

        // Moves the guide focus to the played channel, so returning to the guide lands on it.
        if (channel.sourceType == SourceType.ERSATZ_TV) {
            ersatzSelectedChannelId.value = channel.channelId
        } else {
            manualSelectedChannelId.value = channel.channelId
        }

        // Persisting the last-played channel runs in its own coroutine, so it does not delay
        // playback.
        viewModelScope.launch {
            settingsStore.updateLastPlayedChannel(channelId = channel.channelId, sourceType = channel.sourceType.name)
        }

        // This fetch starts immediately, without the focus debounce, and replaces any pending
        // focus fetch.
        shortEpgFetchJob = viewModelScope.launch {
            repository.fetchStalkerShortEpgIfNeeded(channel)
        }
    }

    /**
     * Clears only the playing channel. Focus and the saved last-played channel are kept.
     */
    fun closePlayer() {
        _playingChannel.value = null
    }

    /**
     * Moves playback delta positions through the playing channel's guide list and wraps at both
     * ends. It is a no-op when nothing is playing or the list is empty.
     */
    fun zapRelative(delta: Int) {
        val current = _playingChannel.value ?: return
        val settings = settingsState.value

        // Applies the same 72-hour offline rule as the guide merge.
        val isLicenseVerifiedOfflineExpired = settings.isLicenseActive &&
                settings.licenseLastVerifiedEpochMillis > 0 &&
                (System.currentTimeMillis() - settings.licenseLastVerifiedEpochMillis) >= (72L * 60L * 60L * 1000L)

        val isDemoMode = !settings.isLicenseActive || isLicenseVerifiedOfflineExpired

        // Prefers the filtered sink. When the sink is empty, it falls back to the guide snapshot,
        // which may contain only the playing channel.
        val channelsList = if (current.sourceType == SourceType.ERSATZ_TV) {
            ersatzFilteredChannels.value
        } else {
            manualFilteredChannels.value
        }.ifEmpty {
            val guideState = if (current.sourceType == SourceType.ERSATZ_TV) ersatzGuideState.value else manualGuideState.value
            (guideState.playerChannelsWithEpg.ifEmpty { guideState.channelsWithEpg }).map { it.channel }
        }

        // In demo mode zapping is confined to the first DEMO_MAX_CHANNELS channels of the list.
        val safeZapList = if (isDemoMode) {
            channelsList.take(DEMO_MAX_CHANNELS)
        } else {
            channelsList
        }

        if (safeZapList.isEmpty()) return
        val currentIndex = safeZapList.indexOfFirst { it.channelId == current.channelId }
        // If the current channel is not in the list, for example because it was filtered out or
        // lies beyond the demo cap, zapping jumps to the first entry.
        val nextIndex = if (currentIndex == -1) {
            0
        } else {
            (currentIndex + delta + safeZapList.size) % safeZapList.size
        }

        val nextChannel = safeZapList[nextIndex]
        _playingChannel.value = nextChannel
        // Moving focus here may also schedule the debounced short-EPG fetch for the new channel.
        focusChannel(nextChannel.sourceType, nextChannel.channelId)

        viewModelScope.launch {
            settingsStore.updateLastPlayedChannel(channelId = nextChannel.channelId, sourceType = nextChannel.sourceType.name)
        }
    }

    fun toggleFavorite(channel: ChannelEntity) {
        // The playing copy is flipped immediately so the player shows the new favorite state. The
        // catalog observer in init later swaps in the stored entity.
        val currentPlaying = _playingChannel.value
        if (currentPlaying != null &&
            currentPlaying.channelId == channel.channelId &&
            currentPlaying.sourceType == channel.sourceType
        ) {
            // Matching requires both channelId and sourceType, because ids alone may repeat across
            // the two guides.
            _playingChannel.value = currentPlaying.copy(isFavorite = !currentPlaying.isFavorite)
        }

        viewModelScope.launch {
            repository.toggleFavorite(channel)
        }
    }

    fun setAppLanguage(language: AppLanguage) {
        viewModelScope.launch {
            settingsStore.updateAppLanguage(language.code)
        }
    }

    /**
     * Saves the preference first, then writes or removes the Windows launch entry on the IO
     * dispatcher.
     */
    fun setLaunchOnBoot(enabled: Boolean) {
        viewModelScope.launch {
            settingsStore.setLaunchOnBoot(enabled)

            withContext(Dispatchers.IO) {
                LaunchOnBootAction(enabled)(this)
            }
        }
    }

    fun setAutoPlayLastChannel(enabled: Boolean) {
        viewModelScope.launch {
            settingsStore.setAutoPlayLastChannel(enabled)
        }
    }

    fun setAutoUpdateEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsStore.setAutoUpdateEnabled(enabled)
        }
    }

    fun setUseDailyTheme(enabled: Boolean) {
        viewModelScope.launch {
            settingsStore.setUseDailyTheme(enabled)
        }
    }

    /**
     * A user-triggered check, so it runs non-silently. Auto-install is off unless the caller
     * passes true.
     */
    fun checkForAppUpdate(autoInstall: Boolean = false) {
        viewModelScope.launch {
            appUpdateManager.checkForUpdate(silent = false, autoDownloadAndInstall = autoInstall)
        }
    }

    fun downloadAndInstallUpdate(downloadUrl: String, versionName: String) {
        viewModelScope.launch {
            appUpdateManager.downloadAndInstallUpdate(downloadUrl, versionName)
        }
    }

    /**
     * Runs synchronously on the caller's thread, without a coroutine.
     */
    fun installDownloadedUpdate(installerFile: java.io.File) {
        appUpdateManager.launchInstaller(installerFile)
    }

    fun refreshErsatzTv(forceSubnetDiscovery: Boolean) {
        viewModelScope.launch {
            // Verification finishes before the sync starts, because both run in sequence inside
            // one coroutine.
            licenseRepository.verifyLicenseWithServer(silent = true)
            repository.syncErsatzTvSource(forceSubnetDiscovery = forceSubnetDiscovery)
        }
    }

    fun refreshManualSource(forceSubnetDiscovery: Boolean = false) {
        viewModelScope.launch {
            // Same order as refreshErsatzTv: the license check first, then the MANUAL source sync.
            licenseRepository.verifyLicenseWithServer(silent = true)
            repository.syncManualSource(forceSubnetDiscovery = forceSubnetDiscovery)
        }
    }

    /**
     * Persists the first guide's provider configuration and then resyncs the ERSATZ_TV source.
     * Both happen in one coroutine, so the sync sees the saved values.
     */
    fun saveGuide1Config(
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
        stalkerMacAddress: String
    ) {
        viewModelScope.launch {
            settingsStore.saveGuide1Config(
                selectedMode = mode,
                useAutoDiscovery = autoDiscovery,
                ersatzIp = ersatzHost,
                ersatzPort = ersatzPort,
                m3uUrl = m3uUrl,
                xmlTvUrl = xmlTvUrl,
                xtreamServer = xtreamServerUrl,
                xtreamUsername = xtreamUsername,
                xtreamPassword = xtreamPassword,
                stalkerPortalUrl = stalkerPortalUrl,
                stalkerMacAddress = stalkerMacAddress
            )

            // Discovery is forced only in ERSATZ_TV mode, with auto-discovery on and the host left
            // blank. Example: ERSATZ_TV, true, "" gives true, while any non-blank host gives
            // false.
            val forceDiscovery = mode == ProviderMode.ERSATZ_TV && autoDiscovery && ersatzHost.isBlank()
            repository.syncErsatzTvSource(forceSubnetDiscovery = forceDiscovery)
        }
    }

    /**
     * The second guide's counterpart: saves through saveGuide2Config and then syncs the MANUAL
     * source.
     */
    fun saveGuide2Config(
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
        stalkerMacAddress: String
    ) {
        viewModelScope.launch {
            settingsStore.saveGuide2Config(
                selectedMode = mode,
                useAutoDiscovery = autoDiscovery,
                ersatzIp = ersatzHost,
                ersatzPort = ersatzPort,
                m3uUrl = m3uUrl,
                xmlTvUrl = xmlTvUrl,
                xtreamServer = xtreamServerUrl,
                xtreamUsername = xtreamUsername,
                xtreamPassword = xtreamPassword,
                stalkerPortalUrl = stalkerPortalUrl,
                stalkerMacAddress = stalkerMacAddress
            )

            // Uses the same forced-discovery rule as saveGuide1Config.
            val forceDiscovery = mode == ProviderMode.ERSATZ_TV && autoDiscovery && ersatzHost.isBlank()
            repository.syncManualSource(forceSubnetDiscovery = forceDiscovery)
        }
    }

    /**
     * Persists the SRT latency.
     */
    fun saveSrtLatency(latencyMs: Int) {
        viewModelScope.launch {
            settingsStore.updateSrtLatency(latencyMs)
        }
    }

    fun activateLicense(serialNumber: String) {
        viewModelScope.launch {
            licenseRepository.activateSerialNumber(serialNumber)
        }
    }

    fun verifyLicense() {
        viewModelScope.launch {
            // Passes false for silent, unlike the startup and refresh paths, which pass
            // true.
            licenseRepository.verifyLicenseWithServer(silent = false)
        }
    }

    /**
     * Fire-and-forget. The result is reported only through licenseActionState.
     */
    fun deactivateLicense() {
        viewModelScope.launch {
            licenseRepository.deactivateCurrentDevice()
        }
    }

    /**
     * State for the external EPG matching dialog. It is changed only by the dialog functions
     * below.
     */
    private val _ersatzEpgFixState = MutableStateFlow(ErsatzEpgFixUiState())
    val ersatzEpgFixState: StateFlow<ErsatzEpgFixUiState> = _ersatzEpgFixState.asStateFlow()

    /**
     * Property initializers run top to bottom, so this must come after the state flows it
     * captures, and the init block below runs after both guide flows exist.
     */
    val ersatzGuideState: StateFlow<SourceEpgUiState> = buildSourceGuideFlow(
        sourceType = SourceType.ERSATZ_TV,
        categoryFilterFlow = ersatzCategoryFilter,
        selectedGroupFlow = ersatzSelectedGroup,
        searchQueryFlow = ersatzSearchQuery,
        pageFlow = ersatzPage,
        selectedChannelIdFlow = ersatzSelectedChannelId,
        filteredChannelsSink = ersatzFilteredChannels,
        syncStateSource = repository.ersatzSyncState
    ).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = SourceEpgUiState(SourceType.ERSATZ_TV, ProviderMode.ERSATZ_TV)
    )

    /**
     * Same pipeline for the MANUAL guide. Its initial state reports M3U_XMLTV as the mode until
     * the first emission.
     */
    val manualGuideState: StateFlow<SourceEpgUiState> = buildSourceGuideFlow(
        sourceType = SourceType.MANUAL,
        categoryFilterFlow = manualCategoryFilter,
        selectedGroupFlow = manualSelectedGroup,
        searchQueryFlow = manualSearchQuery,
        pageFlow = manualPage,
        selectedChannelIdFlow = manualSelectedChannelId,
        filteredChannelsSink = manualFilteredChannels,
        syncStateSource = repository.manualSyncState
    ).stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = SourceEpgUiState(SourceType.MANUAL, ProviderMode.M3U_XMLTV)
    )

    init {
        // Runs for the ViewModel's lifetime and advances nowTicker every 30 s, which drives both
        // guides' time-based updates.
        viewModelScope.launch {
            while (true) {
                delay(30000L)
                nowTicker.value = System.currentTimeMillis()
            }
        }

        // Later blocks join this job, so autoplay, the launch syncs and the periodic jobs start
        // only after this verification has finished.
        val initialVerifyJob = viewModelScope.launch {
            licenseRepository.verifyLicenseWithServer(silent = true)
        }

        viewModelScope.launch {
            initialVerifyJob.join()
            // StartupAutoPlayCollector cancels this coroutine once it has played or given up.
            combine(
                settingsStore.settingsFlow,
                repository.observeChannels(SourceType.ERSATZ_TV),
                repository.observeChannels(SourceType.MANUAL),
                ::combineSettingsAndChannels
            ).collect(StartupAutoPlayCollector(this@MainTvViewModel, this))
        }

        viewModelScope.launch {
            // Any failure reading settings falls back to defaults, which leaves launchOnBoot and
            // auto-update at their default values.
            val initialSettings = try {
                settingsStore.settingsFlow.first()
            } catch (e: Throwable) {
                AppSettings()
            }
            // At startup the Windows launch entry is written whenever the preference is set.
            if (initialSettings.launchOnBoot) {
                viewModelScope.launch(Dispatchers.IO) {
                    enableWindowsStartup()
                }
            }

            // A silent check that runs without waiting for license verification. Auto-install
            // follows the saved preference.
            appUpdateManager.checkForUpdate(
                silent = true,
                autoDownloadAndInstall = initialSettings.autoUpdateEnabled
            )
        }

        viewModelScope.launch { ersatzInitialSync(initialVerifyJob) }
        viewModelScope.launch { manualInitialSync(initialVerifyJob) }
        viewModelScope.launch { ersatzPeriodicSync(initialVerifyJob) }
        viewModelScope.launch { licenseRecheckLoop(initialVerifyJob) }

        viewModelScope.launch {
            // Stops playback when the playing channel's guide empties or its licence-pushed
            // source is no longer allowed.
            combine(
                settingsStore.settingsFlow,
                repository.observeChannelCount(SourceType.ERSATZ_TV),
                repository.observeChannelCount(SourceType.MANUAL),
                ::combineSettingsAndCounts
            ).collect(PlayingChannelWatcher(this@MainTvViewModel))
        }

        viewModelScope.launch {
            // The settings flow is only an extra trigger, and its value is discarded. When a
            // source reports zero channels, that guide's focus is cleared.
            combine(
                settingsStore.settingsFlow,
                repository.observeChannelCount(SourceType.ERSATZ_TV),
                repository.observeChannelCount(SourceType.MANUAL)
            ) { _, ersatzTotal, manualTotal ->
                ersatzTotal to manualTotal
            }.collect { (ersatzTotal, manualTotal) ->
                // A source without channels keeps no focused channel.
                if (ersatzTotal == 0) {
                    ersatzSelectedChannelId.value = null
                }
                if (manualTotal == 0) {
                    manualSelectedChannelId.value = null
                }
            }
        }

        viewModelScope.launch {
            // Re-runs whenever settings or either catalog emits, which keeps the playing channel
            // matched to its stored row.
            combine(
                settingsStore.settingsFlow,
                repository.observeChannels(SourceType.ERSATZ_TV),
                repository.observeChannels(SourceType.MANUAL)
            ) { _, guide1Catalog, guide2Catalog ->
                guide1Catalog to guide2Catalog
            }.collect { (guide1Catalog, guide2Catalog) ->
                // Keeps the playing channel in step with its stored entity.
                val playing = _playingChannel.value
                if (playing != null) {
                    // The catalog is chosen by the playing channel's sourceType, because ids may
                    // repeat across sources.
                    val catalog = if (playing.sourceType == SourceType.ERSATZ_TV) guide1Catalog else guide2Catalog
                    val refreshed = catalog.find { it.channelId == playing.channelId }
                    // Replaced only when found and unequal, which avoids needless emissions. This
                    // also overwrites the optimistic favorite flip once the stored value arrives.
                    if (refreshed != null && refreshed != playing) {
                        _playingChannel.value = refreshed
                    }
                }
            }
        }
    }

    /**
     * Opens the dialog in a loading state and starts analysis right away, using the saved XMLTV
     * URL or a built-in default when none is saved.
     */
    fun openErsatzEpgFixDialog() {
        val savedUrl = settingsState.value.ersatzExternalEpgUrl.ifBlank { "https://iptv-epg.org/files/epg-ca.xml" }
        _ersatzEpgFixState.value = ErsatzEpgFixUiState(
            isOpen = true,
            isLoading = true,
            xmlUrl = savedUrl,
            statusMessage = "Chargement des chaînes ErsatzTV et du fichier XMLTV..."
        )
        analyzeExternalXmlTv(savedUrl)
    }

    fun closeErsatzEpgFixDialog() {
        // Only hides the dialog. Rows stay in place until the next open replaces the whole state.
        _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(isOpen = false)
    }

    fun updateErsatzEpgFixUrl(url: String) {
        // Editing the URL clears the last error but leaves rows and status untouched.
        _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(xmlUrl = url, errorMessage = null)
    }

    /**
     * Loads the stored ERSATZ_TV channels and the XMLTV channel list, then matches them using any
     * saved mappings. Every exit path sets isLoading back to false.
     */
    fun analyzeExternalXmlTv(urlOverride: String? = null) {
        // An explicit override wins over the URL typed in the dialog, and both are trimmed.
        val targetUrl = (urlOverride ?: _ersatzEpgFixState.value.xmlUrl).trim()
        // An empty URL sets the error immediately, without launching a coroutine.
        if (targetUrl.isEmpty()) {
            _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(
                isLoading = false,
                errorMessage = "Veuillez entrer une URL XMLTV valide."
            )
            return
        }

        viewModelScope.launch {
            _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(
                isLoading = true,
                xmlUrl = targetUrl,
                statusMessage = "Téléchargement de $targetUrl...",
                errorMessage = null
            )

            // Matching needs a synced ERSATZ_TV catalog. With none, the dialog shows an error
            // asking for a sync first.
            val ersatzChannels = repository.getChannelsBySource(SourceType.ERSATZ_TV)
            if (ersatzChannels.isEmpty()) {
                _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(
                    isLoading = false,
                    statusMessage = null,
                    errorMessage = "Aucune chaîne ErsatzTV trouvée dans Guide 1. Cliquez d'abord sur « Save & Sync Guide 1 »."
                )
                return@launch
            }

            // Any exception from the download or parse is caught and shown with its localized
            // message, or with the exception's class name when there is no message.
            runCatching {
                repository.fetchExternalXmlTvChannels(targetUrl)
            }.onSuccess { xmlChannels ->
                if (xmlChannels.isEmpty()) {
                    _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Aucune balise <channel> trouvée dans ce fichier XMLTV."
                    )
                    return@launch
                }

                // Saved mappings are passed in, so earlier confirmations can carry over into the
                // new rows.
                val savedMappings = settingsState.value.parsedErsatzExternalEpgMappings()
                val rows = ErsatzEpgMatcher.matchChannels(ersatzChannels, xmlChannels, savedMappings)
                // Only rows with a matched XML channel count toward the "found" total.
                val matchedCount = rows.count { it.matchedXmlChannel != null }

                _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(
                    isLoading = false,
                    statusMessage = "${xmlChannels.size} chaînes XML chargées • $matchedCount / ${rows.size} correspondances trouvées",
                    errorMessage = null,
                    xmlChannels = xmlChannels,
                    rows = rows
                )
            }.onFailure { error ->
                _ersatzEpgFixState.value = _ersatzEpgFixState.value.copy(
                    isLoading = false,
                    statusMessage = null,
                    errorMessage = "Erreur XMLTV : ${error.localizedMessage ?: error.javaClass.simpleName}"
                )
            }
        }
    }

    /**
     * Flips confirmation on the row with this channelId. Rows without a match can never become
     * confirmed this way.
     */
    fun toggleErsatzEpgRowConfirmed(ersatzChannelId: String) {
        val current = _ersatzEpgFixState.value
        val updated = current.rows.map { row ->
            if (row.ersatzChannel.channelId == ersatzChannelId && row.matchedXmlChannel != null) {
                row.copy(confirmed = !row.confirmed)
            } else {
                row
            }
        }
        _ersatzEpgFixState.value = current.copy(rows = updated)
    }

    /**
     * A manual choice overrides the matcher. Null clears the match and its confirmation, while a
     * channel is set with score 100 and confirmed at once. Both mark the row as a manual
     * selection.
     */
    fun selectErsatzEpgRowChannel(ersatzChannelId: String, xmlChannel: XmlTvChannelInfo?) {
        val current = _ersatzEpgFixState.value
        val updated = current.rows.map { row ->
            if (row.ersatzChannel.channelId != ersatzChannelId) {
                row
            } else if (xmlChannel == null) {
                row.copy(matchedXmlChannel = null, score = 0, isMontrealBoosted = false, confirmed = false, isManualOverride = true)
            } else {
                row.copy(
                    matchedXmlChannel = xmlChannel,
                    score = 100,
                    confirmed = true,
                    isManualOverride = true,
                    isMontrealBoosted = ErsatzEpgMatcher.isMontrealCandidate(xmlChannel)
                )
            }
        }
        _ersatzEpgFixState.value = current.copy(rows = updated)
    }

    /**
     * Confirms every row that has a match and leaves unmatched rows unchanged.
     */
    fun confirmAllMatchedErsatzEpg() {
        val current = _ersatzEpgFixState.value
        val updated = current.rows.map { row ->
            if (row.matchedXmlChannel != null) row.copy(confirmed = true) else row
        }
        _ersatzEpgFixState.value = current.copy(rows = updated)
    }

    fun clearAllErsatzEpgConfirmations() {
        val current = _ersatzEpgFixState.value
        // Unconfirms every row, matched or not.
        val updated = current.rows.map { row -> row.copy(confirmed = false) }
        _ersatzEpgFixState.value = current.copy(rows = updated)
    }

    /**
     * Only confirmed rows that have a match become mappings. The key is the channel's
     * epgChannelId, or its channelId when that is blank. The linked map keeps row order, and a
     * repeated key keeps the later row's XML id.
     */
    fun saveAndSyncErsatzExternalEpg() {
        val current = _ersatzEpgFixState.value
        val mappings = linkedMapOf<String, String>()
        current.rows.forEach { row ->
            val xml = row.matchedXmlChannel
            if (row.confirmed && xml != null) {
                val channelId = row.ersatzChannel.epgChannelId.ifBlank { row.ersatzChannel.channelId }
                mappings[channelId] = xml.id
            }
        }

        // The dialog closes before the save coroutine starts, using the snapshot taken above.
        _ersatzEpgFixState.value = current.copy(isOpen = false)

        viewModelScope.launch {
            // The mappings are saved before the sync, in sequence, so the resync uses them. The
            // sync does not force discovery.
            settingsStore.updateErsatzExternalEpgConfig(
                xmlUrl = current.xmlUrl.trim(),
                mappings = mappings
            )
            repository.syncErsatzTvSource(forceSubnetDiscovery = false)
        }
    }

    companion object {
        /**
         * Upper limit on how many channels zapRelative cycles through in demo mode.
         */
        const val DEMO_MAX_CHANNELS = 2
        const val DEFAULT_PAGE_SIZE = 100
        /**
         * Group keys: ALL disables the group facet, and FAV selects favorites in the filter step.
         */
        const val GROUP_ALL_KEY = "ALL"
        const val GROUP_FAV_KEY = "FAV"
    }
}
