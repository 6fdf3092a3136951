/*
 * Renders one EPG mapping suggestion card for each lazy-list index. Its toggle is wired to the
 * row's ersatz channel id, and its alternate-channel click writes to the two shared MutableState
 * fields.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calvivo.data.network.parser.EpgMatchSuggestion

internal class ErsatzEpgFixDialogItemContent(
    internal val items: List<EpgMatchSuggestion>,
    internal val isCompactScreen: Boolean,
    internal val onToggleConfirmed: (String) -> Unit,
    internal val xmlSearchQuery: MutableState<String>,
    internal val pickerTargetRow: MutableState<EpgMatchSuggestion?>,
) {
	@Composable
	@Suppress("UNUSED_PARAMETER")
	internal operator fun invoke(
		scope: LazyItemScope,
		index: Int,
	) {
		val row = items[index]
		// The callbacks are remembered per row, so the same lambda instances are reused across
		// recompositions until the row or the handler changes.
		EpgMappingRowCard(
			row = row,
			isCompactScreen = isCompactScreen,
			onToggleConfirmed = remember(onToggleConfirmed, row) {
				{ onToggleConfirmed(row.ersatzChannel.channelId) }
			},
			onAlternateChannelClick = remember(row) {
				{
					// Clear the search before opening the picker for this row
					xmlSearchQuery.value = ""
					pickerTargetRow.value = row
				}
			},
		)
	}
}
