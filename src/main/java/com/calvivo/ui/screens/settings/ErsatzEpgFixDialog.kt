/*
 * Drives the dialog for matching Ersatz channels to XMLTV guide channels. It keeps three pieces of
 * UI state (the row whose picker is open, the filter text and the XMLTV search text) and passes
 * them as MutableState to ErsatzEpgFixDialogContent. Row data and match changes stay with the
 * caller, and this function only derives values from state.rows.
 *
 * The rest of the file is the dialog body (header, URL analysis, bulk actions, row list and footer),
 * the XMLTV channel picker that replaces the body while a row is targeted, the row cards, their
 * texts and button labels, and the text field they all use.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.ErsatzEpgMatcher
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.components.HybridChip
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniPurpleDeep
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
    onSelectXmlChannel: (String, XmlTvChannelInfo?) -> Unit,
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
        filterEpgRows(state.rows, channelFilter.value)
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

// The channel filter of the dialog: the rows whose Ersatz name or matched XMLTV name contains the
// filter text, compared after the matcher's normalize.
internal fun filterEpgRows(rows: List<EpgMatchSuggestion>, channelFilter: String): List<EpgMatchSuggestion> {
    // The query goes through the same normalize as the names it is compared with, and a query
    // that normalizes to empty shows every row.
    val q: String = ErsatzEpgMatcher.normalize(channelFilter)
    return if (q.length == 0) {
        rows
    } else {
        // Rows without a matched XMLTV channel can pass only on their Ersatz name.
        rows.filter { row: EpgMatchSuggestion ->
            ErsatzEpgMatcher.normalize(row.ersatzChannel.name).contains(other = q) || (row.matchedXmlChannel?.let { xmlChannel: XmlTvChannelInfo ->
                ErsatzEpgMatcher.normalize(xmlChannel.primaryName).contains(other = q)
            } ?: false)
        }
    }
}

/*
 * Renders the full-screen dialog that matches ErsatzTV guide rows to channels read from an
 * external XMLTV file. All data comes in through ErsatzEpgFixUiState, the precomputed filteredRows
 * and the callbacks. The only things this code writes are three MutableState holders owned by the
 * caller: the picker target row, the XML search text and the channel filter. When a picker target
 * is set, the whole card shows XmlChannelPickerOverlay instead of its normal content. Otherwise it
 * stacks a header, the URL analysis area, status lines, bulk actions with a filter, the row list
 * and a footer, each in a compact or wide variant chosen by isCompactScreen.
 */
// Dialog body: shows the XML channel picker while a row is targeted, otherwise the
// URL field, status messages, channel list and footer buttons.
@Composable
private fun ErsatzEpgFixDialogContent(
    isCompactScreen: Boolean,
    state: ErsatzEpgFixUiState,
    onSelectXmlChannel: (String, XmlTvChannelInfo?) -> Unit,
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
    onToggleConfirmed: (String) -> Unit,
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
                    row = activePicker,
                    xmlChannels = state.xmlChannels,
                    searchQuery = xmlSearchQuery.value,
                    isCompactScreen = isCompactScreen,
                    onSearchQueryChange = { xmlSearchQuery.value = it },
                    onSelect = { channel ->
                        onSelectXmlChannel(activePicker.ersatzChannel.channelId, channel)
                        pickerTargetRow.value = null
                        xmlSearchQuery.value = ""
                    },
                    onBack = {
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
                        ) { AnalyzeXmlCompactButtonContent(state) }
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
                            ) { AnalyzeXmlButtonContent(state) }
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
                        ) { SaveAndSyncCompactButtonContent(confirmedCount) }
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
                        ) { SaveAndSyncButtonContent(confirmedCount) }
                    }
                }
            }
        }
    }
}

/*
 * Renders a full-screen picker that binds one Ersatz channel, taken from the row, to a channel
 * from the XMLTV list. The caller owns the search text and receives each edit through
 * onSearchQueryChange. The composable only derives a filtered and sorted list from that text, then
 * reports the user's pick through onSelect or a return through onBack. The list is cached with
 * remember and is rebuilt only when the channel list or the query changes.
 */
@Composable
private fun XmlChannelPickerOverlay(
    row: EpgMatchSuggestion,
    xmlChannels: List<XmlTvChannelInfo>,
    searchQuery: String,
    isCompactScreen: Boolean,
    onSearchQueryChange: (String) -> Unit,
    onSelect: (XmlTvChannelInfo?) -> Unit,
    onBack: () -> Unit
) {
    // Montreal candidates first, then alphabetical by primary name
    val filtered = remember(xmlChannels, searchQuery) { filterXmlChannels(xmlChannels, searchQuery) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title column the leftover width, so the Retour button keeps its
            // size and a long channel name is cut with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Associer : " + row.ersatzChannel.name,
                    color = Color.White,
                    fontSize = if (isCompactScreen) 15.sp else 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The count comes from the filtered list, so three matches read as "(3
                // résultats)".
                Text(
                    text = "Choisissez le canal XMLTV correspondant (" + filtered.size + " r\u00e9sultats)",
                    color = DiviniCyan,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.width(8.dp))
            HybridButton(
                onClick = onBack,
                containerColor = Color(0xFF334155),
                content = BackLabel
            )
        }
        Spacer(Modifier.height(10.dp))
        TvInputTextField(
            searchQuery,
            onSearchQueryChange,
            "Rechercher dans le XMLTV (ex: TVA, Montreal, RDS)...",
            isCompactScreen
        )
        Spacer(Modifier.height(10.dp))
        // weight(1f) makes the list fill the height left under the header and search field, so
        // only the list scrolls.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF0B1020))
                .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(10.dp))
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each row passes its own channel to onSelect; the picker neither closes itself nor
            // clears the query, which is left to the caller.
            XmlChannelPickerListItems(filtered, onSelect)
        }
    }
}

// The picker's search: the channels whose id or a display name contains the query, compared after
// the matcher's normalize; Montreal candidates first, then alphabetical by primary name.
internal fun filterXmlChannels(xmlChannels: List<XmlTvChannelInfo>, searchQuery: String): List<XmlTvChannelInfo> {
    // The query and every candidate field pass through the same normalize call, so matching is
    // a plain substring test on normalized text on both sides.
    val q = ErsatzEpgMatcher.normalize(searchQuery)
    return (if (q.isEmpty()) {
        // A query that normalizes to empty shows every channel, which is still sorted below.
        xmlChannels
    } else {
        // A channel is kept if its id or any one of its display names contains the query;
        // filter yields each channel at most once.
        xmlChannels.filter { ch ->
            ErsatzEpgMatcher.normalize(ch.id).contains(q) ||
                ch.displayNames.any { ErsatzEpgMatcher.normalize(it).contains(q) }
        }
    }).sortedWith(
        compareByDescending<XmlTvChannelInfo> { ErsatzEpgMatcher.isMontrealCandidate(it) }
            .thenBy { it.primaryName.lowercase() }
    )
}

private fun LazyListScope.XmlChannelPickerListItems(
    filtered: List<XmlTvChannelInfo>,
    onSelect: (XmlTvChannelInfo?) -> Unit,
) {
    // First entry selects no XML channel
    item {
        HybridButton(
            onClick = { onSelect(null) },
            modifier = Modifier.fillMaxWidth(),
            containerColor = Color(0xFF3B1D2A),
            content = NativeEpgLabel,
        )
    }
    // Keys are channel ids, so ids in filtered must be unique or the lazy list fails.
    items(filtered, key = { it.id }) { xmlCh ->
        // Computed once per call and reused for both the background choice and the label below.
        val isMtl = ErsatzEpgMatcher.isMontrealCandidate(xmlCh)

        // Only two backgrounds exist, and which one is used depends on isMtl alone.
        val mtlColor = Color(0xFF0E3A4D)
        val normalColor = Color(0xFF162038)

        // The click lambda is remembered with onSelect and the channel as keys, so recomposition
        // reuses it unless either changes; a different channel at this index yields a fresh
        // lambda.
        HybridButton(
            onClick = remember(onSelect, xmlCh) { { onSelect(xmlCh) } },
            modifier = Modifier.fillMaxWidth(),
            containerColor = if (isMtl) mtlColor else normalColor
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column all width left after the optional label, so
                // long names and ids ellipsize instead of pushing the label out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = xmlCh.primaryName,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The raw channel id sits under the name in smaller, muted text, also cut to
                    // one line with an ellipsis.
                    Text(
                        text = xmlCh.id,
                        fontSize = 11.sp,
                        color = Color(0xFF94A3B8),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The spacer and the label appear only together, keeping 8dp between the column
                // and the label for candidates and no gap otherwise.
                if (isMtl) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Montréal",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        color = DiviniCyan
                    )
                }
            }
        }
    }
}

/*
 * The row list of the dialog and the labels of its analyse and save buttons. Opening the picker
 * resets the XML search query first; the toggle is keyed by the row's Ersatz channel id.
 */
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

private fun LazyListScope.buildRowsList(
    rows: List<EpgMatchSuggestion>,
    isCompactScreen: Boolean,
    onToggleConfirmed: (String) -> Unit,
    xmlSearchQuery: MutableState<String>,
    pickerTargetRow: MutableState<EpgMatchSuggestion?>,
) {
    // Rows are keyed by Ersatz channel id, so ids must be unique in rows, because Compose
    // lazy lists reject duplicate keys. Opening a picker clears the query first and then sets the
    // target row.
    items(rows, key = { it.ersatzChannel.channelId }) { row ->
        // The callbacks are remembered per row, so the same lambda instances are reused across
        // recompositions until the row or the handler changes.
        EpgMappingRowCard(
            row = row,
            isCompactScreen = isCompactScreen,
            onToggleConfirmed = remember(onToggleConfirmed, row) {
                { onToggleConfirmed(row.ersatzChannel.channelId) }
            },
            onOpenPicker = remember(row) {
                {
                    // Clear the search before opening the picker for this row
                    xmlSearchQuery.value = ""
                    pickerTargetRow.value = row
                }
            },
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

/*
 * Draws one card for an EPG match suggestion, with a toggle chip to confirm it and a button to
 * open the EPG picker. The labels and colours are computed once and then used by two layouts,
 * chosen by isCompactScreen. Both layouts wire the same two callbacks. The card looks approved
 * only when the row is confirmed and also has a matched XML channel. The chip and button contents
 * come from helper composables, which receive the row, the label and the caller's content scope.
 */
/**
 * Carte d'un mapping individuel [EpgMatchSuggestion].
 *
 * Deux layouts distincts selon la largeur de fenêtre :
 *  - Compact (`isCompactScreen`) : chip d'approbation + nom de chaîne sur la
 *    1re ligne, bouton de sélecteur EPG pleine largeur sur la 2e ligne.
 *  - Large : rangée horizontale classique, bouton de sélecteur en `weight`.
 */
@Composable
private fun EpgMappingRowCard(
    row: EpgMatchSuggestion,
    isCompactScreen: Boolean,
    onToggleConfirmed: () -> Unit,
    onOpenPicker: () -> Unit,
) {
    // For example, a channel numbered 12 and named News shows as "12 • News". A null channel
    // number adds no prefix at all.
    val chNumPrefix = row.ersatzChannel.channelNumber?.let { "$it • " } ?: ""
    // A matched channel with primary name "Canal A" and id "a.1" gives "Canal A (a.1)". With no
    // match, the button shows a fixed text that invites the user to choose a channel.
    val xmlLabel = row.matchedXmlChannel?.let { "${it.primaryName} (${it.id})" }
        ?: "— EPG ErsatzTV natif (Choisir...)"
    // The tinted background needs both conditions to hold. A row that is confirmed but has no
    // matched channel is drawn like an unconfirmed one.
    val cardBg = if (row.confirmed && row.matchedXmlChannel != null) Color(0xFF0B2529) else Color(0xFF131A2E)
    // The border uses the same condition as the background, so the fill and the outline always
    // change together.
    val cardBorder = if (row.confirmed && row.matchedXmlChannel != null) Color(0xFF10B981).copy(alpha = 0.55f) else Color(0xFF28354D)

    // Both branches take the same values and callbacks, so the narrow and wide cards only differ
    // in arrangement and badge style.
    if (isCompactScreen) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(cardBg)
                .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // 1re ligne : chip d'approbation + nom de chaîne (pleine largeur du reste)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chip's selected state uses the same test as the card colours, so the chip's
                // highlight always agrees with the card's look.
                HybridChip(
                    selected = row.confirmed && row.matchedXmlChannel != null,
                    onClick = onToggleConfirmed,
                    content = { EpgMappingRowStatusText(row) },
                )

                // With weight(1f), the name takes whatever width is left after the chip and badge.
                // Long names are cut to one line with an ellipsis instead of pushing the badge
                // out.
                Text(
                    "$chNumPrefix${row.ersatzChannel.name}",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // The badge shows only when the row is boosted and has a match. On compact screens
                // it is a short plain-text label with no background, to save width.
                if (row.isMontrealBoosted && row.matchedXmlChannel != null) {
                    Text(
                        "MTL",
                        color = DiviniCyan,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // 2e ligne : bouton de sélecteur EPG pleine largeur
            HybridButton(
                onClick = onOpenPicker,
                modifier = Modifier.fillMaxWidth(),
                containerColor = Color(0xFF1E293B),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
                content = { EpgMappingRowXmlLabel(xmlLabel, row) },
            )
        }
    } else {
        // Layout large : rangée horizontale sur une seule ligne
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(cardBg)
                .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The wide chip uses the same selected condition as the compact one, so both layouts
            // show approval the same way.
            HybridChip(
                selected = row.confirmed && row.matchedXmlChannel != null,
                onClick = onToggleConfirmed,
                content = { EpgMappingRowConfirmText(row) },
            )

            // This group's 0.4 weight and the button's 0.6 split the width left after the chip.
            // For example, 500dp left over gives about 200dp for the name and 300dp for the picker
            // button.
            Row(
                modifier = Modifier.weight(0.4f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Inside the 40% group, the name takes the remaining width, so the "Montréal" tag
                // keeps its full size.
                Text(
                    "$chNumPrefix${row.ersatzChannel.name}",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // This is the same condition as the compact layout, but here the badge has a
                // rounded, filled background because the wider row has room for it.
                if (row.isMontrealBoosted && row.matchedXmlChannel != null) {
                    Text(
                        "Montréal",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xFF0C4A6E))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = DiviniCyan,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // This is the 0.6 share of the width split with the name group, so long EPG labels get
            // more room than the channel name.
            HybridButton(
                onClick = onOpenPicker,
                modifier = Modifier.weight(0.6f),
                containerColor = Color(0xFF1E293B),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                content = { EpgMappingRowChannelLabel(xmlLabel, row) },
            )
        }
    }
}

/*
 * Small composable pieces for an EPG channel-mapping dialog: row texts that reflect an
 * EpgMatchSuggestion's match and confirmation state, and list items for choosing an XMLTV channel.
 * The row helpers read only the suggestion passed in and hold no state. A choice made in the
 * picker goes back through the onSelect callback, where null means the mapping is cleared.
 */
@Composable
private fun RowScope.EpgMappingRowStatusText(row: EpgMatchSuggestion) {
    // A row counts as confirmed only when confirmed is set and a matched XML channel exists, so a
    // confirmed flag with no match still shows the hollow grey marker.
    Text(
        if (row.confirmed && row.matchedXmlChannel != null) "✓" else "○",
        color = if (row.confirmed && row.matchedXmlChannel != null) Color(0xFF34D399) else Color(0xFF94A3B8),
        fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun RowScope.EpgMappingRowXmlLabel(
    xmlLabel: String,
    row: EpgMatchSuggestion,
) {
    // The text is dimmed whenever no XML channel is matched, whatever xmlLabel holds, because the
    // caller supplies the label.
    Text(
        "XMLTV : $xmlLabel ▾",
        color = if (row.matchedXmlChannel != null) Color(0xFFE2E8F0) else Color(0xFF94A3B8),
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun RowScope.EpgMappingRowConfirmText(row: EpgMatchSuggestion) {
    Text(
        if (row.confirmed && row.matchedXmlChannel != null) "✓ Confirmé" else "○ Confirmer",
        color = if (row.confirmed && row.matchedXmlChannel != null) Color(0xFF34D399) else Color(0xFFCBD5E1),
        fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun RowScope.EpgMappingRowChannelLabel(
    xmlLabel: String,
    row: EpgMatchSuggestion,
) {
    Text(
        "$xmlLabel ▾",
        color = if (row.matchedXmlChannel != null) Color.White else Color(0xFF94A3B8),
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/*
 * Holds fixed text labels as top-level composable lambdas with a RowScope receiver, the shape of a
 * Material button's content slot. Each val is initialized once, so every caller reuses one lambda
 * instance. None reads state or parameters, so the labels never change at runtime.
 */
private val DismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "✕",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}
/**
 * The 11sp variants cap text at one line, so a long label is cut off instead of wrapping and
 * making a narrow button taller.
 */
private val ConfirmAllLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "✓ Tout confirmer",
        color = Color.White,
        fontSize = 11.sp,
        maxLines = 1,
    )
}
private val ClearAllLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Tout décocher",
        color = Color.White,
        fontSize = 11.sp,
        maxLines = 1,
    )
}
/**
 * Same wording as the 11sp pair above, but at 12sp with no line cap, so this text wraps when space
 * runs short.
 */
private val ConfirmAllWideLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "✓ Tout confirmer (auto)",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
private val ClearAllWideLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Tout décocher",
        color = Color.White,
        fontSize = 12.sp,
    )
}
private val DismissFooterLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Annuler",
        color = Color.White,
        fontSize = 12.sp,
    )
}
private val DismissWideLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Annuler",
        color = Color.White,
        fontSize = 13.sp,
    )
}
private val BackLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "← Retour",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
/**
 * This is the only label not drawn in white; its fixed, fully opaque ARGB colour sets it apart
 * from the other actions.
 */
private val NativeEpgLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "↩ Utiliser l'EPG ErsatzTV natif (aucun mappage externe)",
        color = Color(0xFFFDA4AF),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// Single-line text field for the mouse, the keyboard and a remote: white text on a dark fill, the
// placeholder while empty, a cyan border while focused; smaller text and padding when compact.
@Composable
internal fun TvInputTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isCompactScreen: Boolean,
) {
    var focused by remember { mutableStateOf(false) }
    val fontSize = if (isCompactScreen) 12.sp else 14.sp
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = fontSize),
        cursorBrush = SolidColor(DiviniCyan),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF0B1020))
                    .border(1.dp, if (focused) DiviniCyan else Color(0xFF28354D), RoundedCornerShape(8.dp))
                    .padding(horizontal = if (isCompactScreen) 10.dp else 12.dp, vertical = if (isCompactScreen) 8.dp else 10.dp)
            ) {
                if (value.isEmpty()) Text(placeholder, color = Color(0xFF64748B), fontSize = fontSize, maxLines = 1)
                innerTextField()
            }
        }
    )
}
