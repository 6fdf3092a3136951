/*
 * On disposal this puts the default AWT cursor back on the window, undoing a hidden cursor.
 * Without a WindowScope, null is passed as the window.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.WindowScope

import com.calvivo.ui.desktop.applyWindowCursor

import java.awt.Cursor

internal class CursorResetDisposable(
    private val windowScope: WindowScope?,
) : DisposableEffectResult {
    override fun dispose() {
        applyWindowCursor(windowScope?.window, Cursor.getDefaultCursor())
    }
}
