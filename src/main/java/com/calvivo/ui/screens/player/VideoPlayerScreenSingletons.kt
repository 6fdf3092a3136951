/*
 * Holds the player screen's button contents as fixed RowScope composable lambdas inside one
 * object. Each call site therefore passes the same instance on every recomposition instead of
 * allocating a new lambda each time.
 */
package com.calvivo.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

// ── Singleton composable lambdas (never recreated between recompositions) ────

internal object VideoPlayerScreenSingletons {
    internal val retryButtonLabel: @Composable RowScope.() -> Unit =
        { Text("Réessayer maintenant", color = Color.White) }
    internal val backToGuideLabel: @Composable RowScope.() -> Unit =
        { Text("Retour au Guide EPG", color = Color.White) }
    /**
     * Both icons are drawn at 16 dp in white. The string argument is the content description for
     * accessibility services, not visible text.
     */
    internal val reduceIcon: @Composable RowScope.() -> Unit =
        { Icon(Icons.Default.Remove, "Réduire", modifier = Modifier.size(16.dp), tint = Color.White) }
    internal val closeAppIcon: @Composable RowScope.() -> Unit =
        { Icon(Icons.Default.Close, "Fermer l'application", modifier = Modifier.size(16.dp), tint = Color.White) }
    /**
     * Unlike the other labels, which use the default text size, this one is set to 11 sp.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit =
        { Text("◀ Fermer", color = Color.White, fontSize = 11.sp) }
}
