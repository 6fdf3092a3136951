/*
 * The app's root screen: a drifting particle background, then a top bar with the scrollable tab
 * row (Guide 1, Guide 2, Settings, Info) and its scroll arrows, the licence badge, the
 * install-update button while an update is available or downloaded, and the window toolbar. Below
 * it the chosen tab's content: the guide tabs show their source's SourceEpgGuideScreen, the
 * settings tab SettingsScreen and the info tab InfoScreen. While a channel plays, the player covers
 * it all.
 */
package com.calvivo.ui.navigation

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.calvivo.data.update.AppUpdateState
import com.calvivo.domain.model.SourceType
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.desktop.DesktopWindowToolbar
import com.calvivo.ui.i18n.LocalAppStrings
import com.calvivo.ui.screens.guide.SourceEpgGuideScreen
import com.calvivo.ui.screens.info.InfoScreen
import com.calvivo.ui.screens.player.VideoPlayerScreen
import com.calvivo.ui.screens.settings.SettingsScreen
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.DiviniBgDeep
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniMagenta
import com.calvivo.ui.theme.DiviniPurpleDeep
import com.calvivo.ui.theme.DiviniSuccess
import com.calvivo.ui.theme.DiviniTextSecondary
import com.calvivo.ui.theme.DiviniWarning
import com.calvivo.ui.viewmodel.MainTvViewModel
import kotlin.random.Random
import kotlinx.coroutines.launch

/**
 * The selected tab lives in remembered local state, not in the view model, so it starts on guide 1
 * each time this screen enters composition; settings, update state, guide states and the playing
 * channel are read from the view model's flows as Compose state.
 */
@Composable
fun NttvAppScreen(viewModel: MainTvViewModel) {
    val strings = LocalAppStrings.current
    val settings by viewModel.settingsState.collectAsState()
    val updateState by viewModel.appUpdateState.collectAsState()
    // Every tab button and the InfoScreen and guide callbacks write this one value.
    var selectedTab by remember { mutableStateOf(TvTopTab.ERSATZ_GUIDE) }
    // Shared by the tab row's horizontalScroll and both arrow buttons, so the arrows move the same
    // row the user sees.
    val tabScrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // A width of 800dp gives true and 1200dp false; the flag picks the compact update-button
    // content and is passed to the window toolbar.
    val compact = LocalConfiguration.current.screenWidthDp < 900
    // Used for the text tab labels, as the content description of the icon-only tabs and as the
    // fallback text in the content area.
    val tabTitle = { tab: TvTopTab ->
        when (tab) {
            TvTopTab.ERSATZ_GUIDE -> strings.tabGuide1
            TvTopTab.MANUAL_GUIDE -> strings.tabGuide2
            TvTopTab.SETTINGS -> strings.settingsMainTitle
            TvTopTab.INFO -> strings.infoScreenTitle
        }
    }

    // Children draw in order: particles at the back, then the bar and content, then the player on
    // top.
    Box(Modifier.fillMaxSize().background(DiviniBgDeep)) {
        AmbientParticleBackground()
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrows bring either end of the tab row into view.
                HybridButton(onClick = { scope.launch { ScrollTabsToEdge(false, tabScrollState)(this) } }) {
                    Text("◀", color = DiviniCyan, fontSize = 12.sp)
                }
                // weight(1f) gives the tab row the width left after the arrows, badge, update
                // button and toolbar, and horizontalScroll lets its tabs overflow that width.
                Row(
                    Modifier.weight(1f).horizontalScroll(tabScrollState),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The selected tab takes DiviniPurpleDeep, the same colour HybridButton uses
                    // for focus and hover, so a focused tab differs from the selected one only by
                    // its cyan border.
                    TvTopTab.entries.forEach { tab ->
                        HybridButton(
                            onClick = { selectedTab = tab },
                            containerColor = if (tab == selectedTab) DiviniPurpleDeep else DiviniBgCard,
                        ) {
                            // Settings and Info show only an icon; their title becomes the content
                            // description.
                            when (tab) {
                                TvTopTab.SETTINGS -> Icon(Icons.Filled.Settings, tabTitle(tab), Modifier.size(20.dp), Color.White)
                                TvTopTab.INFO -> Icon(Icons.Filled.Info, tabTitle(tab), Modifier.size(20.dp), Color.White)
                                else -> Text(tabTitle(tab), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                // Same as the left arrow except for the true flag passed to ScrollTabsToEdge.
                HybridButton(onClick = { scope.launch { ScrollTabsToEdge(true, tabScrollState)(this) } }) {
                    Text("▶", color = DiviniCyan, fontSize = 12.sp)
                }
                // Active is checked before suspended, so if both flags are set the active badge
                // shows; with neither set, the demo badge shows.
                val (badge, badgeColor) = when {
                    settings.isLicenseActive -> strings.licenseActiveBadge to DiviniSuccess
                    settings.isLicenseSuspended -> strings.licenseSuspendedBadge to DiviniWarning
                    else -> strings.demoBadge2Channels to DiviniMagenta
                }
                // The badge colour fills the background at 15 percent alpha, so the pill and its
                // text share one hue.
                Text(
                    badge,
                    color = badgeColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(badgeColor.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
                // Copied to a local because a delegated property cannot be smart cast; the checks
                // below use this snapshot, and the click lambda captures it.
                val update = updateState
                // For any other update state the button is not composed at all.
                if (update is AppUpdateState.UpdateAvailable || update is AppUpdateState.ReadyToInstall) {
                    HybridButton(
                        onClick = {
                            when (update) {
                                is AppUpdateState.UpdateAvailable -> viewModel.downloadAndInstallUpdate(update.downloadUrl, update.versionName)
                                is AppUpdateState.ReadyToInstall -> viewModel.installDownloadedUpdate(update.installerFile)
                                else -> Unit
                            }
                        },
                        containerColor = DiviniSuccess,
                        content = if (compact) CompactInstallUpdateButtonContent else InstallUpdateButtonContent,
                    )
                }
                DesktopWindowToolbar(compact = compact)
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (selectedTab) {
                    TvTopTab.SETTINGS -> SettingsScreen(viewModel)
                    // InfoScreen's open-settings request switches the tab here rather than going
                    // through the view model.
                    TvTopTab.INFO -> InfoScreen(
                        settings = settings,
                        deviceId = viewModel.deviceId,
                        deviceName = viewModel.deviceName,
                        currentAppVersion = viewModel.currentAppVersion,
                        onOpenSettingsRequested = { selectedTab = TvTopTab.SETTINGS },
                    )
                    // Both guide tabs share one screen; the selected tab decides the source type,
                    // which is bound into every callback except playChannel and toggleFavorite,
                    // passed as they are. Refresh calls refreshErsatzTv(false) for guide 1 and
                    // refreshManualSource for guide 2.
                    TvTopTab.ERSATZ_GUIDE, TvTopTab.MANUAL_GUIDE -> {
                        val ersatz = selectedTab == TvTopTab.ERSATZ_GUIDE
                        val sourceType = if (ersatz) SourceType.ERSATZ_TV else SourceType.MANUAL
                        // Collected inside the branch, so switching guide tabs switches which
                        // state flow this screen reads.
                        val guideState by (if (ersatz) viewModel.ersatzGuideState else viewModel.manualGuideState).collectAsState()
                        SourceEpgGuideScreen(
                            uiState = guideState,
                            onSelectCategory = { viewModel.selectCategoryFilter(sourceType, it) },
                            onSelectGroup = { viewModel.selectGroup(sourceType, it) },
                            onSearchQueryChange = { viewModel.updateSearchQuery(sourceType, it) },
                            onSelectPage = { viewModel.selectPage(sourceType, it) },
                            onFocusChannel = { viewModel.focusChannel(sourceType, it) },
                            onPlayChannel = viewModel::playChannel,
                            onToggleFavorite = viewModel::toggleFavorite,
                            onRefresh = { if (ersatz) viewModel.refreshErsatzTv(false) else viewModel.refreshManualSource() },
                            onOpenSettings = { selectedTab = TvTopTab.SETTINGS },
                        )
                    }
                    else -> Text(
                        tabTitle(selectedTab),
                        color = DiviniTextSecondary,
                        fontSize = 22.sp,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
        // While a channel plays, the player covers the tabs; its drawer lists the playing guide.
        val playing by viewModel.playingChannel.collectAsState()
        // The guide state is taken from the playing channel's source, not from the selected tab.
        playing?.let { channel ->
            val guide by (if (channel.sourceType == SourceType.ERSATZ_TV) viewModel.ersatzGuideState else viewModel.manualGuideState).collectAsState()
            // The drawer list uses playerChannelsWithEpg and falls back to channelsWithEpg when
            // that is empty; the stream-URL resolver is remembered per view model, so the same
            // instance reaches the player across recompositions.
            VideoPlayerScreen(
                channel = channel,
                channelsWithEpg = guide.playerChannelsWithEpg.ifEmpty { guide.channelsWithEpg },
                nowMillis = guide.nowMillis,
                srtLatencyMs = settings.srtLatencyMs,
                resolveStreamUrl = remember(viewModel) { ResolveChannelStreamUrl(viewModel) },
                onSelectChannel = viewModel::playChannel,
                onFocusChannel = { viewModel.focusChannel(channel.sourceType, it) },
                onToggleFavorite = viewModel::toggleFavorite,
                onZap = viewModel::zapRelative,
                onClose = viewModel::closePlayer,
            )
        }
    }
}

/** Slowly rising dots in cyan and the accent colour, looping every minute. */
@Composable
private fun AmbientParticleBackground() {
    // Seed 7 makes the 36 dots identical on every composition, and remember keeps the list across
    // recompositions.
    val particles = remember {
        val random = Random(7)
        List(36) {
            // Ranges from the draws: xFrac and yOffset in [0, 1), speed 1, 2 or 3, radius in [1,
            // 3.5) dp, alpha in [0.08, 0.30), and about one dot in four in the accent colour.
            AmbientParticle(
                xFrac = random.nextFloat(),
                yOffset = random.nextFloat(),
                // Whole turns per loop, so the restart is seamless.
                speed = (1 + random.nextInt(3)).toFloat(),
                radiusDp = 1f + random.nextFloat() * 2.5f,
                alpha = 0.08f + random.nextFloat() * 0.22f,
                useAccent = random.nextInt(4) == 0,
            )
        }
    }
    // Runs linearly from 0 to 1 over 60 000 ms, then jumps back to 0 and repeats.
    val progress by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(60_000, easing = LinearEasing)),
    )
    // progress is read inside the draw block, so each animation frame redraws the canvas.
    Canvas(Modifier.fillMaxSize()) {
        // y subtracts progress so dots move upward, and the double modulo wraps negatives: yOffset
        // 0.2, speed 2, progress 0.3 gives 0.2 − 0.6 = −0.4, −0.4 % 1 = −0.4, plus 1 is 0.6, and
        // 0.6 % 1 = 0.6.
        particles.forEach { p ->
            val y = ((p.yOffset - progress * p.speed) % 1f + 1f) % 1f
            // radiusDp is converted to pixels for the current density, and xFrac and y scale by
            // the canvas width and height.
            drawCircle(
                color = if (p.useAccent) DiviniMagenta else DiviniCyan,
                radius = p.radiusDp.dp.toPx(),
                center = Offset(p.xFrac * size.width, y * size.height),
                alpha = p.alpha,
            )
        }
    }
}
