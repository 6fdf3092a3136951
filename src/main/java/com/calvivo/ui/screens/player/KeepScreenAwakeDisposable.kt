/*
 * On disposal this releases the Windows keep-awake hold, but only when the effect was created with
 * keepScreenAwake set to true.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult

import com.calvivo.ui.desktop.WindowsKeepAwake

internal class KeepScreenAwakeDisposable(
    private val keepScreenAwake: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        if (keepScreenAwake) {
            WindowsKeepAwake.release()
        }
    }
}
