/*
 * Animates the tab bar's scroll to one end, chosen by a flag fixed when the object is built.
 */
package com.calvivo.ui.navigation

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

// ── Défilement de la barre d'onglets vers son bord droit ou gauche ───────────

internal class ScrollTabsToEdge(
    private val toRightEdge: Boolean,
    private val tabScrollState: ScrollState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (toRightEdge) {
            // maxValue is the furthest scroll offset, so the rightmost tabs come into view.
            tabScrollState.animateScrollTo(tabScrollState.maxValue)
        } else {
            // Offset 0 brings back the leftmost tabs.
            tabScrollState.animateScrollTo(0)
        }
    }
}
