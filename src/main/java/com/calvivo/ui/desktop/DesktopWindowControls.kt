/*
 * Bundles window state with action callbacks. Every callback defaults to a no-op, so an unset
 * action does nothing when triggered.
 */
package com.calvivo.ui.desktop

data class DesktopWindowControls(
    val isFullscreen: Boolean = false,
    val uiScale: Float = 1f,
    val toggleFullscreen: () -> Unit = {},
    val zoomIn: () -> Unit = {},
    val zoomOut: () -> Unit = {},
    val resetZoom: () -> Unit = {},
    val minimizeWindow: () -> Unit = {},
    val closeApp: () -> Unit = {}
)
