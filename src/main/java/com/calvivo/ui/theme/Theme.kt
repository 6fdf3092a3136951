/*
 * Wraps content in a TV Material theme built from the current palette values. The scheme reads the
 * snapshot-state colors, so changes made by applyDynamicBrandingColors rebuild it on
 * recomposition. Content color defaults to white.
 */
package com.calvivo.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * CalviVo Theme
 *
 * Dark neon cyberpunk theme with glassmorphism aesthetic.
 * Primary: Cyan neon, Secondary: Purple plasma, Accent: Magenta.
 * Background: Deep space dark (#080911 to #121424).
 */
@Composable
fun NTTVPlayerTheme(content: @Composable () -> Unit) {
    val colorScheme = darkColorScheme(
        primary = DiviniCyan,
        onPrimary = DiviniBgDeep,
        secondary = DiviniPurple,
        onSecondary = Color.White,
        tertiary = DiviniMagenta,
        onTertiary = Color.White,
        background = Color.Transparent,
        surface = Color.Transparent,
        surfaceVariant = DiviniBgCard,
        onBackground = DiviniTextPrimary,
        onSurface = DiviniTextPrimary
    )

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography
    ) {
        // Sets white as the content color for all descendants.
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            content()
        }
    }
}
