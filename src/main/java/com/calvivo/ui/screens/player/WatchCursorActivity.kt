/*
 * Loops forever over pointer events and, on any move or press, shows the cursor again and bumps a
 * tick counter that observers can watch.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.watchCursorActivity(
    isCursorHidden: MutableState<Boolean>,
    mouseActivityTick: MutableIntState,
) {
    while (true) {
        // The Initial pass sees each event before child composables handle it, and nothing here
        // consumes it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Move || event.type == PointerEventType.Press) {
            isCursorHidden.value = false
            mouseActivityTick.intValue++
        }
    }
}
