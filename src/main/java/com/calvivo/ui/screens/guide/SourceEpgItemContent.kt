/*
 * Renders one row of a source's EPG list. Given an index from a lazy list, it looks up the channel
 * and builds per-channel callbacks. It hands these to ChannelEpgRow along with the current time,
 * the window bounds and the half-hour offset. The offset is read from a shared MutableIntState
 * during composition, so changing it recomposes every visible row.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.calvivo.ui.viewmodel.ChannelWithEpg
import com.calvivo.ui.viewmodel.SourceEpgUiState
import java.text.SimpleDateFormat

/** Wrapper invoke() for LazyItemScope.items itemContent block: [ChannelEpgRow] with stable action refs. */
internal class SourceEpgItemContent(
    private val items: List<ChannelWithEpg>,
    private val uiState: SourceEpgUiState,
    private val epgWindowStartMs: Long,
    private val epgWindowEndMs: Long,
    private val timeFormatter: SimpleDateFormat,
    private val onFocusChannel: (ChannelWithEpg) -> Unit,
    private val onPlayChannel: (ChannelWithEpg) -> Unit,
    private val onToggleFavorite: (ChannelWithEpg) -> Unit,
    private val epgOffsetHalfHoursState: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws here.
        val item = items[index]
        // Keying on both handler and item means a reused slot showing another channel gets a fresh
        // lambda bound to that channel. Otherwise it would keep the old channel's lambda, while an
        // unchanged row keeps the same instance.
        val focusAction = remember(onFocusChannel, item) { { onFocusChannel(item) } }
        val playAction = remember(onPlayChannel, item) { { onPlayChannel(item) } }
        val toggleFavoriteAction = remember(onToggleFavorite, item) {
            { onToggleFavorite(item) }
        }
        ChannelEpgRow(
            entry = item,
            nowMillis = uiState.nowMillis,
            epgWindowStartMs = epgWindowStartMs,
            epgWindowEndMs = epgWindowEndMs,
            epgOffsetHalfHours = epgOffsetHalfHoursState.intValue,
            timeFormatter = timeFormatter,
            showFavoriteButton = false,
            onFocusChannel = focusAction,
            onOpenPlayer = playAction,
            onToggleFavorite = toggleFavoriteAction
        )
    }
}
