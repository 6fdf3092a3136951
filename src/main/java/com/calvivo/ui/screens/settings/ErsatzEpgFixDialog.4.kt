/*
 * Wraps the dialog's three pieces of MutableState (the row whose XML picker is open, the channel
 * filter text and the XML search text) in small read and write helpers, and builds the event
 * handlers, suggestion list and button labels on top of them. A non-null picker target means the
 * picker is open, so dismissing closes the picker before the dialog itself. Opening the picker and
 * choosing a channel both reset the XML search query. The result of a choice goes out through a
 * callback and is keyed by the row's Ersatz channel id.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.ui.viewmodel.ErsatzEpgFixUiState

/**
 * Null means no picker is open; onDialogDismissRequest branches on this.
 */
private fun pickerTargetRow(pickerTargetRowState: MutableState<EpgMatchSuggestion?>): EpgMatchSuggestion? =
    pickerTargetRowState.value

/**
 * Passing a suggestion opens the picker for that row, and passing null closes it.
 */
internal fun setPickerTargetRow(
    pickerTargetRowState: MutableState<EpgMatchSuggestion?>,
    suggestion: EpgMatchSuggestion?,
) {
    pickerTargetRowState.value = suggestion
}

/**
 * Returns the current channel filter text, which only onChannelFilterChanged writes.
 */
private fun channelFilter(channelFilterState: MutableState<String>): String =
    channelFilterState.value

private fun setChannelFilter(channelFilterState: MutableState<String>, value: String) {
    channelFilterState.value = value
}

private fun xmlSearchQuery(xmlSearchQueryState: MutableState<String>): String =
    xmlSearchQueryState.value

/**
 * Callers also pass "" here when the picker opens and after a choice, so each picker session
 * starts unfiltered.
 */
internal fun setXmlSearchQuery(xmlSearchQueryState: MutableState<String>, value: String) {
    xmlSearchQueryState.value = value
}

// Closes the XML picker first if one is open, otherwise dismisses the dialog.
private fun onDialogDismissRequest(
    onDismiss: () -> Unit,
    pickerTargetRowState: MutableState<EpgMatchSuggestion?>,
) {
    if (pickerTargetRow(pickerTargetRowState) != null) {
        setPickerTargetRow(pickerTargetRowState, null)
    } else {
        onDismiss()
    }
}

private fun onXmlSearchChanged(xmlSearchQueryState: MutableState<String>, value: String) {
    setXmlSearchQuery(xmlSearchQueryState, value)
}

/**
 * Takes the channel id from the row the picker was opened for, not from chosen, so the pairing
 * follows the open target.
 */
private fun onXmlChannelChosen(
    onSelectXmlChannel: (String, XmlTvChannelInfo) -> Unit,
    activePicker: EpgMatchSuggestion,
    pickerTargetRowState: MutableState<EpgMatchSuggestion?>,
    xmlSearchQueryState: MutableState<String>,
    chosen: XmlTvChannelInfo,
) {
    onSelectXmlChannel(activePicker.ersatzChannel.channelId, chosen)
    // Runs after the callback: the picker closes and the query clears, leaving the dialog back on
    // the suggestion list.
    setPickerTargetRow(pickerTargetRowState, null)
    setXmlSearchQuery(xmlSearchQueryState, "")
}

/**
 * Unlike the regular label, the compact one shows the longer loading text at 12sp.
 */
@Composable
private fun RowScope.AnalyzeXmlCompactButtonContent(state: ErsatzEpgFixUiState) {
    Text(
        text = if (state.isLoading) "Analyse en cours..." else "Analyser XML",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.AnalyzeXmlButtonContent(state: ErsatzEpgFixUiState) {
    Text(
        text = if (state.isLoading) "Analyse..." else "Analyser XML",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

private fun onChannelFilterChanged(channelFilterState: MutableState<String>, value: String) {
    setChannelFilter(channelFilterState, value)
}

private fun LazyListScope.suggestionRows(
    filteredRows: List<EpgMatchSuggestion>,
    isCompactScreen: Boolean,
    onToggleConfirmed: (String) -> Unit,
    xmlSearchQueryState: MutableState<String>,
    pickerTargetRowState: MutableState<EpgMatchSuggestion?>,
) {
    // Rows are keyed by Ersatz channel id, so ids must be unique in filteredRows, because Compose
    // lazy lists reject duplicate keys. Opening a picker clears the query first and then sets the
    // target row.
    items(filteredRows, key = { it.ersatzChannel.channelId }) { row ->
        ErsatzEpgSuggestionRow(
            row = row,
            isCompactScreen = isCompactScreen,
            onToggleConfirmed = onToggleConfirmed,
            onOpenPicker = {
                setXmlSearchQuery(xmlSearchQueryState, "")
                setPickerTargetRow(pickerTargetRowState, row)
            }
        )
    }
}

/**
 * confirmedCount appears in the label, so 3 gives "(3)" at the end.
 */
@Composable
private fun RowScope.SaveAndSyncCompactButtonContent(confirmedCount: Int) {
    Text(
        text = "Sauvegarder & Synchroniser EPG ($confirmedCount)",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.SaveAndSyncButtonContent(confirmedCount: Int) {
    Text(
        text = "Sauvegarder & Synchroniser EPG ($confirmedCount)",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
