package androidx.compose.ui.platform

import android.content.Context

/**
 * A singleton [Context] for Desktop.
 */
object DesktopContextInstance : Context()
