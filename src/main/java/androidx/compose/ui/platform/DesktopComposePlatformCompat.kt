package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

// ---------------------------------------------------------------------------
// LocalConfiguration — provides screen dimensions to composables.
// On desktop this defaults to a fixed 1280×760 logical size.
// ---------------------------------------------------------------------------
val LocalConfiguration =
    staticCompositionLocalOf { DesktopConfiguration() }

// ---------------------------------------------------------------------------
// LocalContext — provides an Android Context to composables.
// On desktop this is a singleton stub.
// ---------------------------------------------------------------------------
val LocalContext =
    staticCompositionLocalOf<Context> { DesktopContextInstance }
