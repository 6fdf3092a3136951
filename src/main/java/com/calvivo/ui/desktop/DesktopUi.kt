/*
 * Desktop-only Compose helpers for the app window. Two composition locals hand window controls and
 * the window scope down the tree. The DesktopWindowToolbar reads the controls to draw zoom,
 * fullscreen, minimize and close buttons. A transparent cursor and a recursive AWT setter let
 * callers hide the pointer over every component in a window. Two scrollbar overloads, one for
 * ScrollState and one for LazyListState, share a single cyan style.
 */
package com.calvivo.ui.desktop

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowScope
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniPurpleDeep

import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Point
import java.awt.Toolkit
import java.awt.Window
import java.awt.image.BufferedImage

/**
 * With no provider above them, readers get the DesktopWindowControls built by this factory, so the
 * toolbar's buttons use whatever handlers that default holds until a real one is provided.
 */
val LocalDesktopWindowControls = compositionLocalOf {
    DesktopWindowControls()
}

/**
 * Null means no desktop window is in scope, so every reader must handle the absent case itself.
 */
val LocalDesktopWindowScope = compositionLocalOf<WindowScope?> { null }

/**
 * remember keeps one cursor per call site across recompositions, so the native cursor is not
 * rebuilt on every frame. A new TYPE_INT_ARGB image starts with all pixels zero, and its single
 * pixel is also the hotspot.
 */
@Composable
fun rememberBlankAwtCursor(): Cursor =
    remember {
        // Transparent 1x1 cursor; falls back to the default cursor if the toolkit refuses it.
        try {
            // AWT throws here in headless setups or when custom cursors are unsupported; catching
            // Throwable also covers Errors.
            Toolkit.getDefaultToolkit().createCustomCursor(
                BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
                Point(0, 0),
                "CalviVoBlankCursor",
            )
        } catch (_: Throwable) {
            Cursor.getDefaultCursor()
        }
    }

/**
 * The cursor goes on the window and on every descendant, because in AWT a child that sets its own
 * cursor overrides the one it would inherit from its parent.
 */
fun applyWindowCursor(window: Window?, cursor: Cursor) {
    if (window == null) return
    try {
        window.setRecursive(cursor)
    } catch (_: Throwable) {
        // Cursor updates are best-effort; failures are ignored.
    }
}

/**
 * Depth-first recursion, so the stack depth equals the container nesting depth.
 */
private fun Component.setRecursive(cursor: Cursor) {
    this.cursor = cursor
    if (this is Container) {
        components.forEach { child -> child.setRecursive(cursor) }
    }
}

/**
 * Used by both scrollbar overloads: the bar is 10dp thick and stays faint at 30% alpha until
 * hovered, when it rises to 85%.
 */
@Composable
private fun rememberDiviniScrollbarStyle() =
    defaultScrollbarStyle().copy(
        thickness = 10.dp,
        unhoverColor = DiviniCyan.copy(alpha = 0.30f),
        hoverColor = DiviniCyan.copy(alpha = 0.85f),
    )

@Composable
fun DesktopVerticalScrollbar(
    state: ScrollState,
    modifier: Modifier = Modifier,
) {
    // The adapter only mirrors the given state, so the scrolled content must use the same
    // ScrollState instance.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = 2.dp, vertical = 4.dp),
        style = rememberDiviniScrollbarStyle(),
    )
}

@Composable
fun DesktopVerticalScrollbar(
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Same as the ScrollState overload except for 1dp of horizontal padding instead of 2dp.
    VerticalScrollbar(
        adapter = rememberScrollbarAdapter(state),
        modifier = modifier
            .fillMaxHeight()
            .padding(horizontal = 1.dp, vertical = 4.dp),
        style = rememberDiviniScrollbarStyle(),
    )
}

@Composable
fun DesktopWindowToolbar(
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // compositionLocalOf records this read, so the toolbar recomposes when a different controls
    // object is provided.
    val controls = LocalDesktopWindowControls.current
    val buttonPadding = PaddingValues(horizontal = 9.dp, vertical = 5.dp)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In compact mode the zoom trio and the fullscreen label are dropped, leaving icon-only
        // fullscreen, minimize and close buttons.
        if (!compact) {
            HybridButton(
                onClick = controls.zoomOut,
                contentPadding = buttonPadding,
            ) {
                Text("A-", color = DiviniCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            HybridButton(
                onClick = controls.resetZoom,
                contentPadding = buttonPadding,
            ) {
                // toInt truncates toward zero, so a uiScale of 1.25 shows "125%" and 1.333 shows
                // "133%"; clicking this button calls resetZoom.
                Text(
                    "${(controls.uiScale * 100).toInt()}%",
                    color = DiviniCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            HybridButton(
                onClick = controls.zoomIn,
                contentPadding = buttonPadding,
            ) {
                Text("A+", color = DiviniCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        HybridButton(
            onClick = controls.toggleFullscreen,
            containerColor = DiviniPurpleDeep,
            contentPadding = buttonPadding,
        ) {
            // The icon shows the action a click will take: exit while fullscreen, enter otherwise.
            Icon(
                imageVector = if (controls.isFullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                contentDescription = "Plein écran",
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            if (!compact) {
                Spacer(modifier = Modifier.width(5.dp))
                // Like the icon, the label names the mode the click switches to.
                Text(
                    if (controls.isFullscreen) "Fenêtré (F11)" else "Plein écran (F11)",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        HybridButton(
            onClick = controls.minimizeWindow,
            contentPadding = buttonPadding,
        ) {
            Text("_", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }

        // The close button is dark red at rest and a brighter red when focused, setting it apart
        // from the others.
        HybridButton(
            onClick = controls.closeApp,
            containerColor = Color(0xFF991B1B),
            focusedBackgroundColor = Color(0xFFDC2626),
            contentPadding = buttonPadding,
        ) {
            Text("✕", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
