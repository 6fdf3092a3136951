/*
 * Holds the app palette as Compose snapshot state that can be swapped at runtime for branding
 * colors. Fixed defaults seed the mutable colors, and only applyDynamicBrandingColors can write
 * them. It either restores the defaults or parses the given hex strings and derives the surface,
 * card and deep-purple shades from them by blending. Composables that read these values recompose
 * when they change.
 */
package com.calvivo.ui.theme

import android.graphics.Color as AndroidColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// Theme defaults (original CalviVo palette).
private val DefaultBgDeep: Color = Color(0xFF080911)       // Main background (Deep Space)
private val DefaultBgSurface: Color = Color(0xFF0A0C18)      // Slightly elevated surfaces
private val DefaultBgCard: Color = Color(0xFF121424)         // Card background
private val DefaultCyan: Color = Color(0xFF00F0FF)           // Primary: Cyan neon
private val DefaultPurple: Color = Color(0xFF8B5CF6)         // Secondary: Purple plasma
private val DefaultPurpleDeep: Color = Color(0xFF7928CA)     // Deep purple
private val DefaultMagenta: Color = Color(0xFFFF0080)        // Accent: Magenta

// Runtime-resolved palette (can be overridden by branding config).
var DiviniBgDeep: Color by mutableStateOf(DefaultBgDeep)
    private set
var DiviniBgSurface: Color by mutableStateOf(DefaultBgSurface)
    private set
var DiviniBgCard: Color by mutableStateOf(DefaultBgCard)
    private set
/**
 * Not snapshot state: branding never changes hover, border, text or status colors.
 */
val DiviniBgCardHover: Color = Color(0xFF1A1E36)          // Card hover/focused
val DiviniBorderGlass: Color = Color(0xFF262B47)           // Glassmorphism borders

var DiviniCyan: Color by mutableStateOf(DefaultCyan)
    private set
var DiviniPurple: Color by mutableStateOf(DefaultPurple)
    private set
var DiviniPurpleDeep: Color by mutableStateOf(DefaultPurpleDeep)
    private set
var DiviniMagenta: Color by mutableStateOf(DefaultMagenta)
    private set

val DiviniTextPrimary: Color = Color(0xFFFFFFFF)
val DiviniTextSecondary: Color = Color(0xFF94A3B8)
val DiviniSuccess: Color = Color(0xFF10B981)
val DiviniWarning: Color = Color(0xFFF59E0B)
val DiviniError: Color = Color(0xFFEF4444)

// Aliases of the default palette
val Purple80 = DefaultCyan
val PurpleGrey80 = DefaultPurple
val Pink80 = DefaultMagenta

val Purple40 = DefaultPurpleDeep
val PurpleGrey40 = DefaultBgCard
val Pink40 = DefaultMagenta

/**
 * Blank input returns the fallback without calling the parser.
 */
private fun parseHexColorOrDefault(hex: String, fallback: Color): Color {
    val clean = hex.trim()
    if (clean.isEmpty()) return fallback
    return try {
        // parseColor takes forms such as #RRGGBB or #AARRGGBB; anything it rejects throws and
        // falls back.
        Color(AndroidColor.parseColor(clean))
    } catch (_: Throwable) {
        fallback
    }
}

/**
 * Mixes each channel linearly with the ratio clamped to 0..1. For example, a channel of 0.5
 * blended with black at 0.16 gives 0.5 × 0.84 = 0.42. Alpha is always forced to opaque.
 */
private fun blendColors(base: Color, tint: Color, ratio: Float): Color {
    val t = ratio.coerceIn(0f, 1f)
    return Color(
        red = base.red * (1f - t) + tint.red * t,
        green = base.green * (1f - t) + tint.green * t,
        blue = base.blue * (1f - t) + tint.blue * t,
        alpha = 1f,
    )
}

/**
 * Dynamically applies branding colors over the base theme palette.
 * Uses safe fallback defaults when a value is missing or invalid.
 */
fun applyDynamicBrandingColors(
    enabled: Boolean,
    primaryHex: String,
    secondaryHex: String,
    accentHex: String,
    bgHex: String,
) {
    // Disabled branding resets all seven mutable colors, so turning branding off undoes an earlier
    // override.
    if (!enabled) {
        DiviniBgDeep = DefaultBgDeep
        DiviniBgSurface = DefaultBgSurface
        DiviniBgCard = DefaultBgCard
        DiviniCyan = DefaultCyan
        DiviniPurple = DefaultPurple
        DiviniPurpleDeep = DefaultPurpleDeep
        DiviniMagenta = DefaultMagenta
        return
    }

    val primary = parseHexColorOrDefault(primaryHex, DefaultCyan)
    val secondary = parseHexColorOrDefault(secondaryHex, DefaultPurple)
    val accent = parseHexColorOrDefault(accentHex, DefaultMagenta)
    val bgDeep = parseHexColorOrDefault(bgHex, DefaultBgDeep)

    DiviniBgDeep = bgDeep
    // Both surfaces are derived from the background, not taken from the defaults. With ratios of
    // 3% and 7% white, a channel of 0 becomes 0.03 and 0.07.
    DiviniBgSurface = blendColors(bgDeep, Color.White, 0.03f)
    DiviniBgCard = blendColors(bgDeep, Color.White, 0.07f)

    DiviniCyan = primary
    DiviniPurple = secondary
    // The deep purple follows the branded secondary, darkened 16% toward black.
    DiviniPurpleDeep = blendColors(secondary, Color.Black, 0.16f)
    DiviniMagenta = accent
}
