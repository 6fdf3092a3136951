/*
 * Shared tap callback that discards the tap position and does nothing.
 */
package com.calvivo.ui.screens.player

import androidx.compose.ui.geometry.Offset

internal object IgnoreTapOffset : (Offset) -> Unit {
    override fun invoke(offset: Offset) = Unit
}
