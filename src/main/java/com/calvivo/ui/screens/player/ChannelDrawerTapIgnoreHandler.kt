/*
 * Consumes taps on the channel drawer; the handler exists only to catch them. The onTap lambda is
 * empty, so nothing runs.
 */
package com.calvivo.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Absorbe les taps sur le tiroir de chaînes sans action. */
internal object ChannelDrawerTapIgnoreHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Only the tap detector is needed to catch the tap.
    detectTapGestures(onTap = { })
  }
}
