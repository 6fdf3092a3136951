/*
 * BackHandler registers a back callback with the dispatcher taken from the composition local while
 * it is composed, and removes it when it leaves.
 */
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

public val LocalDesktopBackDispatcher: ProvidableCompositionLocal<DesktopBackDispatcher> =
    staticCompositionLocalOf { DesktopBackDispatcher() }

@Composable
public fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val dispatcher = LocalDesktopBackDispatcher.current
    // The entry reads these states, so it always sees the latest enabled flag and callback without
    // registering again on each recomposition.
    val enabledState = rememberUpdatedState(enabled)
    val onBackState = rememberUpdatedState(onBack)

    // Because the key is the dispatcher, the entry is registered again only when the dispatcher
    // changes. Later handlers sit above earlier ones.
    DisposableEffect(dispatcher) {
        val entry = DesktopBackDispatcher.Entry(
            enabledProvider = { enabledState.value },
            onBackProvider = { onBackState.value }
        )
        dispatcher.register(entry)
        onDispose { dispatcher.unregister(entry) }
    }
}
