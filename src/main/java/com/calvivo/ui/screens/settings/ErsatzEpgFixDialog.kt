/*
 * Drives the dialog for matching Ersatz channels to XMLTV guide channels. It keeps three pieces of
 * UI state (the row whose picker is open, the filter text and the XMLTV search text) and passes
 * them as MutableState to ErsatzEpgFixDialogContent. Row data and match changes stay with the
 * caller, and this function only derives values from state.rows.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.ErsatzEpgMatcher
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.ui.viewmodel.ErsatzEpgFixUiState

// Dialog for matching Ersatz channels to XMLTV channels: keeps the picker, filter and search
// state, derives the confirmed count and the filtered rows, and shows the dialog content.
@Composable
fun ErsatzEpgFixDialog(
    state: ErsatzEpgFixUiState,
    onDismiss: () -> Unit,
    onUrlChange: (String) -> Unit,
    onAnalyzeUrl: () -> Unit,
    onToggleConfirmed: (String) -> Unit,
    onSelectXmlChannel: (String, XmlTvChannelInfo) -> Unit,
    onConfirmAllAuto: () -> Unit,
    onClearAll: () -> Unit,
    onSaveAndSync: () -> Unit
) {
    // Read from the current configuration, so a 720 dp width gives the compact layout and 800 dp
    // does not.
    val isCompactScreen: Boolean = LocalConfiguration.current.screenWidthDp < 760
    // Non-null means the picker is open for that row; the dismiss handler below reads and clears
    // it.
    var pickerTargetRow: MutableState<EpgMatchSuggestion?> = remember { mutableStateOf(value = null) }
    var channelFilter: MutableState<String> = remember { mutableStateOf(value = "") }
    var xmlSearchQuery: MutableState<String> = remember { mutableStateOf(value = "") }
    // A confirmed row with no XMLTV channel is not counted; recomputed only when state.rows
    // changes.
    val confirmedCount: Int = remember(state.rows) {
        state.rows.count { row: EpgMatchSuggestion -> row.confirmed && row.matchedXmlChannel != null }
    }
    val filteredRows: List<EpgMatchSuggestion> = remember(state.rows, channelFilter.value) {
        // The query goes through the same normalize as the names it is compared with, and a query
        // that normalizes to empty shows every row.
        val q: String = ErsatzEpgMatcher.normalize(channelFilter.value)
        if (q.length == 0) {
            state.rows
        } else {
            // Rows without a matched XMLTV channel can pass only on their Ersatz name.
            state.rows.filter { row: EpgMatchSuggestion ->
                ErsatzEpgMatcher.normalize(row.ersatzChannel.name).contains(other = q) || (row.matchedXmlChannel?.let { xmlChannel: XmlTvChannelInfo ->
                    ErsatzEpgMatcher.normalize(xmlChannel.primaryName).contains(other = q)
                } ?: false)
            }
        }
    }
    // Keyed only on onDismiss, because pickerTargetRow.value is read when dismissal happens, not
    // when the lambda is built.
    Dialog(onDismissRequest = remember(onDismiss) {
        {
            // An open channel picker is closed first; otherwise the dialog itself is dismissed.
            if (pickerTargetRow.value != null) {
                pickerTargetRow.value = null
            } else {
                onDismiss()
            }
        }
    }, properties = DialogProperties(usePlatformDefaultWidth = false), content = {
        ErsatzEpgFixDialogContent(
            isCompactScreen = isCompactScreen,
            state = state,
            onSelectXmlChannel = onSelectXmlChannel,
            pickerTargetRow = pickerTargetRow,
            xmlSearchQuery = xmlSearchQuery,
            onDismiss = onDismiss,
            confirmedCount = confirmedCount,
            onUrlChange = onUrlChange,
            onAnalyzeUrl = onAnalyzeUrl,
            onConfirmAllAuto = onConfirmAllAuto,
            onClearAll = onClearAll,
            channelFilter = channelFilter,
            filteredRows = filteredRows,
            onToggleConfirmed = onToggleConfirmed,
            onSaveAndSync = onSaveAndSync
        )
    })
}
