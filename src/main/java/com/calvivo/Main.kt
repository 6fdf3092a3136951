/*
 * Starts CalviVo: the splash, then the main window with its zoom, fullscreen, back and toast
 * handling provided to the content, which is the app screen of the one view model. The app container
 * and the view model are made first; the stored language picks the strings and the stored branding
 * or daily theme sets the colours.
 */
package com.calvivo

import android.widget.Toast
import androidx.activity.compose.DesktopBackDispatcher
import androidx.activity.compose.LocalDesktopBackDispatcher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.DesktopConfiguration
import androidx.compose.ui.platform.DesktopContextInstance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.tv.material3.Text
import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.ui.desktop.DesktopWindowControls
import com.calvivo.ui.desktop.LocalDesktopWindowControls
import com.calvivo.ui.desktop.LocalDesktopWindowScope
import com.calvivo.ui.desktop.StartupSplashWindow
import com.calvivo.ui.desktop.WindowsKeepAwake
import com.calvivo.ui.i18n.AppLanguage
import com.calvivo.ui.i18n.LocalAppStrings
import com.calvivo.ui.i18n.stringsForLanguage
import com.calvivo.ui.navigation.NttvAppScreen
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.NTTVPlayerTheme
import com.calvivo.ui.theme.applyDynamicBrandingColors
import com.calvivo.ui.viewmodel.MainTvViewModel
import kotlinx.coroutines.delay

/**
 * Each zoom in or out moves uiScale by this step within the 0.5 to 2.0 bounds below. Starting from
 * 1.0, ten zoom-ins reach the 2.0 cap and five zoom-outs reach the 0.5 floor.
 */
private const val ZOOM_STEP = 0.1f

/**
 * The splash is shown before the container is built, so it covers opening the database and the
 * settings store. The container and view model are made outside application, so recomposition
 * never rebuilds them.
 */
fun main() {
    StartupSplashWindow.show()
    val container = AppContainer(DesktopContextInstance)
    val viewModel = MainTvViewModel(container)
    application {
        // AppSettings() is the initial value. The first frames therefore use default settings,
        // language and colours until the store emits its first stored value.
        val settings by container.settingsDataStore.settingsFlow.collectAsState(AppSettings())
        // Brand colours need branding and an active licence; the daily theme wins when chosen.
        LaunchedEffect(settings) {
            with(settings) {
                val branded = brandingEnabled && isLicenseActive
                // Example: the daily theme is chosen and served, but preferDailyThemeOverBranding
                // is false. With branding on and an active licence the brand colours apply; once
                // the licence lapses, branded becomes false and the daily colours take over.
                if (useDailyTheme && dailyThemeServerEnabled && (preferDailyThemeOverBranding || !branded)) {
                    // The daily colours are always applied with the enabled flag set to true.
                    applyDynamicBrandingColors(true, dailyThemePrimaryColor, dailyThemeSecondaryColor, dailyThemeAccentColor, dailyThemeBackgroundColor)
                } else {
                    // Here the flag is branded itself. With branding off or no active licence, the
                    // call receives false together with whatever brand colours are stored.
                    applyDynamicBrandingColors(branded, brandPrimaryColor, brandSecondaryColor, brandAccentColor, brandBackgroundColor)
                }
            }
        }
        // The window opens floating at 1280 by 760 dp.
        val windowState = rememberWindowState(size = DpSize(1280.dp, 760.dp))
        // The zoom is only remembered in composition and not written to settings, so every start
        // begins at 1.0.
        var uiScale by remember { mutableFloatStateOf(1f) }
        val backDispatcher = remember { DesktopBackDispatcher() }
        // Both the window's close button and the close control go through this. Keep-awake
        // requests are released before the application exits.
        val closeApp = {
            WindowsKeepAwake.releaseAll()
            exitApplication()
        }
        // The toggle only switches between Fullscreen and Floating. A maximized window therefore
        // goes fullscreen and comes back floating, not maximized.
        val toggleFullscreen = {
            windowState.placement =
                if (windowState.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating else WindowPlacement.Fullscreen
        }
        Window(
            onCloseRequest = closeApp,
            state = windowState,
            title = "CalviVo",
            icon = painterResource(R.drawable.nttv_logo_square),
            onPreviewKeyEvent = {
                when {
                    // Only key-down events are acted on, so releasing F11 does not toggle twice.
                    // Key-up events are passed on unconsumed.
                    it.type != KeyEventType.KeyDown -> false
                    it.key == Key.F11 -> { toggleFullscreen(); true }
                    // Escape is consumed exactly when dispatchBack reports that a back handler
                    // took it.
                    it.key == Key.Escape -> backDispatcher.dispatchBack()
                    else -> false
                }
            },
        ) {
            // The Unit key runs this once, when the main window's content first composes, which is
            // when the splash goes away.
            LaunchedEffect(Unit) { StartupSplashWindow.dismiss() }
            // The controls are rebuilt on each recomposition, so isFullscreen and uiScale always
            // reflect the current window state and zoom.
            val controls = DesktopWindowControls(
                isFullscreen = windowState.placement == WindowPlacement.Fullscreen,
                uiScale = uiScale,
                toggleFullscreen = toggleFullscreen,
                zoomIn = { uiScale = (uiScale + ZOOM_STEP).coerceAtMost(2f) },
                zoomOut = { uiScale = (uiScale - ZOOM_STEP).coerceAtLeast(0.5f) },
                resetZoom = { uiScale = 1f },
                minimizeWindow = { windowState.isMinimized = true },
                closeApp = closeApp,
            )
            // The base density is read before it is overridden below. Scaling it by uiScale
            // enlarges every dp size, and through the density also sp text. Example: base 1.0 at
            // zoom 1.2 gives 1.2 pixels per dp.
            val baseDensity = LocalDensity.current
            CompositionLocalProvider(
                LocalDesktopWindowControls provides controls,
                LocalDesktopWindowScope provides this,
                LocalDesktopBackDispatcher provides backDispatcher,
                LocalDensity provides Density(baseDensity.density * uiScale, baseDensity.fontScale),
                LocalAppStrings provides stringsForLanguage(AppLanguage.fromCode(settings.appLanguage)),
            ) {
                // Constraints are measured under the scaled density, so zooming in shrinks the
                // reported size. Example: a 1280 px wide window at base density 1.0 and zoom 1.2
                // gives a maxWidth of about 1066.7 dp, passed on as 1066.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // LocalConfiguration receives the zoomed width and height in dp, so layouts
                    // that read the screen size react to zoom as if the screen were smaller.
                    CompositionLocalProvider(
                        LocalConfiguration provides DesktopConfiguration(maxWidth.value.toInt(), maxHeight.value.toInt())
                    ) {
                        NTTVPlayerTheme {
                            Box(Modifier.fillMaxSize()) {
                                NttvAppScreen(viewModel)
                                // Declared after the app screen in the same Box, so the toast
                                // draws on top of it.
                                ToastHost()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Shows the active toast at the bottom of the window, then clears it after a few seconds. */
@Composable
private fun BoxScope.ToastHost() {
    // The text of the currently active toast; null means no toast is showing.
    val text by Toast.activeToast.collectAsState()
    // Keyed on the text, so a toast with different text cancels the pending clear and starts a
    // fresh 3.5 second wait.
    LaunchedEffect(text) {
        if (text != null) {
            delay(3_500)
            Toast.clearToast()
        }
    }
    // A null text shows nothing.
    text?.let {
        // The outer 32 dp padding is a margin from the window edge. The background is drawn inside
        // it, and the inner padding spaces the text from the rounded edge.
        Text(
            it,
            color = Color.White,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(32.dp)
                .background(DiviniBgCard, RoundedCornerShape(10.dp))
                .padding(horizontal = 18.dp, vertical = 10.dp),
        )
    }
}
