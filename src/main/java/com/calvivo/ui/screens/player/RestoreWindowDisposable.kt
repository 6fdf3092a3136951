/*
 * Undoes the player's window changes when the effect leaves composition: on non-TV devices it
 * shows the system bars again and restores the orientation saved beforehand.
 */
package com.calvivo.ui.screens.player

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreWindowDisposable(
    private val isTvDevice: Boolean,
    private val insetsController: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val previousOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // TV devices skip both steps, and a null controller or activity skips only its own step.
        if (!isTvDevice) {
            insetsController?.show(WindowInsetsCompat.Type.systemBars())
            activity?.requestedOrientation = previousOrientation
        }
    }
}
