/*
 * Renders the full-screen dialog that matches ErsatzTV guide rows to channels read from an
 * external XMLTV file. All data comes in through ErsatzEpgFixUiState, the precomputed filteredRows
 * and the callbacks. The only things this code writes are three MutableState holders owned by the
 * caller: the picker target row, the XML search text and the channel filter. When a picker target
 * is set, the whole card shows XmlChannelPickerOverlay instead of its normal content. Otherwise it
 * stacks a header, the URL analysis area, status lines, bulk actions with a filter, the row list
 * and a footer, each in a compact or wide variant chosen by isCompactScreen.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniPurpleDeep
import com.calvivo.ui.viewmodel.ErsatzEpgFixUiState

// Dialog body: shows the XML channel picker while a row is targeted, otherwise the
// URL field, status messages, channel list and footer buttons.
@Composable
private fun ErsatzEpgFixDialogContent(
    isCompactScreen: Boolean,
    state: ErsatzEpgFixUiState,
    onSelectXmlChannel: (EpgMatchSuggestion, XmlTvChannelInfo) -> Unit,
    pickerTargetRow: MutableState<EpgMatchSuggestion?>,
    xmlSearchQuery: MutableState<String>,
    onDismiss: () -> Unit,
    confirmedCount: Int,
    onUrlChange: (String) -> Unit,
    onAnalyzeUrl: () -> Unit,
    onConfirmAllAuto: () -> Unit,
    onClearAll: () -> Unit,
    channelFilter: MutableState<String>,
    filteredRows: List<EpgMatchSuggestion>,
    onToggleConfirmed: (EpgMatchSuggestion) -> Unit,
    onSaveAndSync: () -> Unit
) {
    // The outer Box covers the whole screen behind the card and centres the card. Compact screens
    // get a smaller margin so the card keeps as much room as possible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xD9050711))
            .padding(if (isCompactScreen) 8.dp else 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // On compact screens the card fills the padded area. On wide screens it is 95% of the
        // width but never more than 1120dp, and 92% of the height. The order of modifiers matters:
        // clip comes before background so the fill follows the rounded corners, and padding comes
        // last so the content sits inside the border.
        val cardModifier = (if (isCompactScreen) Modifier.fillMaxSize() else Modifier.widthIn(max = 1120.dp).fillMaxWidth(0.95f).fillMaxHeight(0.92f))
            .clip(RoundedCornerShape(14.dp))
            .background(DiviniBgCard)
            .border(1.5.dp, DiviniCyan.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .padding(if (isCompactScreen) 12.dp else 18.dp)

        Column(modifier = cardModifier) {
            // The target is copied into a local val because a MutableState's value cannot be
            // smart-cast. This gives the overlay and the onSelect lambda a non-null row.
            val activePicker = pickerTargetRow.value
            if (activePicker != null) {
                // Both ways out of the picker reset the target and the search text, so the next
                // picker opens with an empty query. Only onSelect reports a choice, and it does so
                // before the target is cleared.
                XmlChannelPickerOverlay(
                    targetRow = activePicker,
                    xmlChannels = state.xmlChannels,
                    searchQuery = xmlSearchQuery.value,
                    isCompactScreen = isCompactScreen,
                    onSearchChange = { xmlSearchQuery.value = it },
                    onSelect = { channel ->
                        onSelectXmlChannel(activePicker, channel)
                        pickerTargetRow.value = null
                        xmlSearchQuery.value = ""
                    },
                    onDismiss = {
                        pickerTargetRow.value = null
                        xmlSearchQuery.value = ""
                    }
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Fix ErsatzTV EPG (Guide 1)",
                            color = Color.White,
                            fontSize = if (isCompactScreen) 16.sp else 19.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // confirmedCount comes from the caller rather than being counted here, so
                        // the header shows whatever rule the caller uses for confirmation. For
                        // example, it reads "12 / 40 chaînes confirmées • 350 chaînes XML" when 12
                        // of 40 rows are confirmed and the file held 350 channels.
                        Text(
                            text = "$confirmedCount / ${state.rows.size} chaînes confirmées • ${state.xmlChannels.size} chaînes XML",
                            color = DiviniCyan,
                            fontSize = if (isCompactScreen) 11.sp else 12.sp
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // This close button calls the same onDismiss as the footer button, so both
                    // have the same effect.
                    HybridButton(
                        onClick = onDismiss,
                        containerColor = Color(0xFF334155),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                    ) { DismissLabel() }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // The compact layout stacks the label, the field and a full-width analyze button.
                // The wide layout puts the field and the button on one row, and the field's Box
                // takes the leftover width through weight. The trailing positional argument to
                // TvInputTextField is true here and false in the wide branch, matching
                // isCompactScreen.
                if (isCompactScreen) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "URL du fichier XMLTV externe",
                            color = Color(0xFF94A3B8),
                            fontSize = 11.sp
                        )
                        TvInputTextField(
                            value = state.xmlUrl,
                            onValueChange = onUrlChange,
                            placeholder = "https://iptv-epg.org/files/epg-ca.xml",
                            true
                        )
                        // The analyze label is given the whole state rather than fixed text, so
                        // its wording can follow the state, such as loading.
                        HybridButton(
                            onClick = onAnalyzeUrl,
                            modifier = Modifier.fillMaxWidth(),
                            containerColor = DiviniPurpleDeep
                        ) { CompactAnalyzeUrlLabel(state) }
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = "URL du fichier XMLTV externe (modifiable)",
                            color = Color(0xFF94A3B8),
                            fontSize = 12.sp
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Box(modifier = Modifier.weight(1f)) {
                                TvInputTextField(
                                    value = state.xmlUrl,
                                    onValueChange = onUrlChange,
                                    placeholder = "https://iptv-epg.org/files/epg-ca.xml",
                                    false
                                )
                            }
                            HybridButton(
                                onClick = onAnalyzeUrl,
                                containerColor = DiviniPurpleDeep
                            ) { AnalyzeUrlLabel(state) }
                        }
                    }
                }

                // A null or blank message renders nothing, not even its spacer. The status and
                // error messages can both appear at once, with the status first.
                state.statusMessage?.takeIf { it.isNotBlank() }?.let { msg ->
                    Spacer(Modifier.height(6.dp))
                    Text(text = msg, color = Color(0xFF34D399), fontSize = 11.sp)
                }
                state.errorMessage?.takeIf { it.isNotBlank() }?.let { msg ->
                    Spacer(Modifier.height(6.dp))
                    Text(text = msg, color = Color(0xFFFF6B6B), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }

                Spacer(Modifier.height(8.dp))

                // The bulk actions only forward their clicks. Confirming all and clearing all are
                // carried out by the caller, and the new counts arrive back through confirmedCount
                // and state.
                if (isCompactScreen) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            HybridButton(
                                onClick = onConfirmAllAuto,
                                modifier = Modifier.weight(1f),
                                containerColor = Color(0xFF065F46),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                            ) { ConfirmAllLabel() }
                            HybridButton(
                                onClick = onClearAll,
                                modifier = Modifier.weight(1f),
                                containerColor = Color(0xFF334155),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                            ) { ClearAllLabel() }
                        }
                        // channelFilter is only written here. The caller turns it into
                        // filteredRows, so this code shows exactly the list it is handed and never
                        // filters it itself.
                        TvInputTextField(
                            value = channelFilter.value,
                            onValueChange = { channelFilter.value = it },
                            placeholder = "Filtrer les chaînes...",
                            true
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        HybridButton(
                            onClick = onConfirmAllAuto,
                            containerColor = Color(0xFF065F46)
                        ) { ConfirmAllWideLabel() }
                        HybridButton(
                            onClick = onClearAll,
                            containerColor = Color(0xFF334155)
                        ) { ClearAllWideLabel() }

                        Spacer(modifier = Modifier.width(4.dp))

                        Box(modifier = Modifier.weight(1f)) {
                            TvInputTextField(
                                value = channelFilter.value,
                                onValueChange = { channelFilter.value = it },
                                placeholder = "Filtrer les chaînes ErsatzTV...",
                                false
                            )
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // weight(1f) inside the card Column gives the list all the height left over after
                // the header and footer. This keeps the footer buttons on screen however many rows
                // there are.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF0B1020))
                        .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(10.dp))
                        .padding(6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Loading is checked first, so while isLoading is true the list stays hidden
                    // even if filteredRows still holds rows from an earlier analysis. The empty
                    // message covers both a list with no rows and a filter that matches nothing.
                    when {
                        state.isLoading -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = "Analyse du fichier XMLTV en cours...",
                                    color = Color(0xFFFFD166),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }

                        filteredRows.isEmpty() -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = "Aucune chaîne à afficher.",
                                    color = Color(0xFF94A3B8),
                                    fontSize = 13.sp
                                )
                            }
                        }

                        else -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // buildRowsList adds the row items to the LazyColumn scope. It
                                // receives the same picker-target and search holders that drive
                                // the overlay above, so the rows share that state with the
                                // overlay.
                                buildRowsList(
                                    rows = filteredRows,
                                    isCompactScreen = isCompactScreen,
                                    onToggleConfirmed = onToggleConfirmed,
                                    xmlSearchQuery = xmlSearchQuery,
                                    pickerTargetRow = pickerTargetRow
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // In the compact footer, save comes first at full width, with dismiss below it.
                // The wide footer is aligned to the end, with dismiss on the left and save on the
                // right. In both layouts the save label is given confirmedCount.
                if (isCompactScreen) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        HybridButton(
                            onClick = onSaveAndSync,
                            modifier = Modifier.fillMaxWidth(),
                            containerColor = Color(0xFF059669)
                        ) { SaveAndSyncLabel(confirmedCount) }
                        HybridButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth(),
                            containerColor = Color(0xFF334155)
                        ) { DismissFooterLabel() }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        HybridButton(
                            onClick = onDismiss,
                            containerColor = Color(0xFF334155)
                        ) { DismissWideLabel() }
                        Spacer(Modifier.width(12.dp))
                        HybridButton(
                            onClick = onSaveAndSync,
                            containerColor = Color(0xFF059669)
                        ) { SaveAndSyncLabelWide(confirmedCount) }
                    }
                }
            }
        }
    }
}
