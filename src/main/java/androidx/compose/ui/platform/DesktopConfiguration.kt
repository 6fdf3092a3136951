package androidx.compose.ui.platform

/**
 * Desktop stand-in for [android.content.res.Configuration].
 * Carries the logical screen dimensions.
 */
data class DesktopConfiguration(
    val screenWidthDp: Int = 1280,
    val screenHeightDp: Int = 760,
)
