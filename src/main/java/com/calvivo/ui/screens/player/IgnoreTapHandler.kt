/*
 * Runs tap detection so that taps are caught here. Each tap is routed to the no-op
 * IgnoreTapOffset, so nothing follows it.
 */
package com.calvivo.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Bloque les taps sans déclencher d'action. */
internal object IgnoreTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = IgnoreTapOffset)
    }
}
