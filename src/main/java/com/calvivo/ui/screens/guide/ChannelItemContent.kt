/*
 * Renders the guide row for the channel at a given index by passing shared screen state and
 * per-channel callbacks to ChannelEpgRow. The half-hour offset is read from the mutable int state
 * during composition, so changing that state recomposes the row.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.calvivo.ui.viewmodel.ChannelWithEpg
import com.calvivo.ui.viewmodel.SourceEpgUiState
import java.text.SimpleDateFormat

/**
 * Holds the list, time window, formatter and callbacks so a lazy list can draw a row with only a
 * scope and an index.
 */
internal class ChannelItemContent(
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
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val item = items[index]
        // Each callback is wrapped in a lambda remembered against the callback and the item, so
        // the same instance is reused until either changes.
        ChannelEpgRow(
            entry = item,
            nowMillis = uiState.nowMillis,
            epgWindowStartMs = epgWindowStartMs,
            epgWindowEndMs = epgWindowEndMs,
            epgOffsetHalfHours = epgOffsetHalfHoursState.intValue,
            timeFormatter = timeFormatter,
            showFavoriteButton = true,
            onFocusChannel = remember(onFocusChannel, item) { { onFocusChannel(item) } },
            onOpenPlayer = remember(onPlayChannel, item) { { onPlayChannel(item) } },
            onToggleFavorite = remember(onToggleFavorite, item) { { onToggleFavorite(item) } }
        )
    }
}
