/*
 * Draws one source's programme guide (Guide 1 or Guide 2) from its SourceEpgUiState: the demo or
 * suspended banner, category tabs with counts, search, paging, groups (a sidebar when wide, a chip
 * row when compact), the now/next panel of the focused channel and the channel list, each row with
 * a 3-hour timeline that the user moves by half-hours ("Direct" returns to now). Every choice goes
 * back to the caller through the callbacks; the screen keeps only the typed query, the timeline
 * offset and the sidebar's focus auto-select flag.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.data.repository.SyncState
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.components.HybridChip
import com.calvivo.ui.i18n.AppStrings
import com.calvivo.ui.i18n.LocalAppStrings
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.DiviniBgCardHover
import com.calvivo.ui.theme.DiviniBgSurface
import com.calvivo.ui.theme.DiviniBorderGlass
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniError
import com.calvivo.ui.theme.DiviniMagenta
import com.calvivo.ui.theme.DiviniPurpleDeep
import com.calvivo.ui.theme.DiviniTextSecondary
import com.calvivo.ui.theme.DiviniWarning
import com.calvivo.ui.viewmodel.ChannelWithEpg
import com.calvivo.ui.viewmodel.ContentCategoryFilter
import com.calvivo.ui.viewmodel.MainTvViewModel
import com.calvivo.ui.viewmodel.SourceEpgUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val HALF_HOUR_MS = 30 * 60 * 1000L

/**
 * Below 900 dp of screen width the groups become a chip row and the rows drop their star (the
 * favourite stays in the focused-channel panel). In demo mode only the first
 * MainTvViewModel.DEMO_MAX_CHANNELS entries of the list play.
 */
@Composable
fun SourceEpgGuideScreen(
    uiState: SourceEpgUiState,
    onSelectCategory: (ContentCategoryFilter) -> Unit,
    onSelectGroup: (String) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onSelectPage: (Int) -> Unit,
    onFocusChannel: (String) -> Unit,
    onPlayChannel: (ChannelEntity) -> Unit,
    onToggleFavorite: (ChannelEntity) -> Unit,
    onRefresh: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val strings = LocalAppStrings.current
    // Below 900 dp the groups become a chip row instead of the sidebar, and the list uses the
    // compact row builder; at 900 dp and above it uses the sidebar and the wide row.
    val compact = LocalConfiguration.current.screenWidthDp < 900
    // The formatter is created once and then reused on every recomposition, both by the header
    // range and by each row's timeline.
    val timeFormatter = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // This holds the timeline offset in half-hours from the current window, positive for later and
    // negative for earlier; 0 means now. It is not keyed on anything, so it survives page, group
    // and filter changes.
    val epgOffsetHalfHoursState = remember { mutableIntStateOf(0) }
    // This flag is shared with the sidebar items through SidebarGroupItemContent. It is set by
    // Up/Down inside the sidebar and cleared when the sidebar loses focus.
    val allowFocusAutoSelectState = remember { mutableStateOf(false) }
    // Typed text stays local until submitted and survives recomposition. It is re-seeded from the
    // state's submitted query only when the source type changes, for example when switching
    // between Guide 1 and Guide 2.
    var query by remember(uiState.sourceType) { mutableStateOf(uiState.searchQuery) }
    val channels = uiState.channelsWithEpg
    val groups = uiState.groups
    // The window starts at the half-hour holding now; each row shifts it by the offset.
    val epgWindowStartMs = uiState.nowMillis - uiState.nowMillis % HALF_HOUR_MS
    // Six half-hours make the 3-hour span that every row's timeline covers before the offset is
    // applied.
    val epgWindowEndMs = epgWindowStartMs + 6 * HALF_HOUR_MS
    val focusItem: (ChannelWithEpg) -> Unit = { onFocusChannel(it.channel.channelId) }
    // In demo mode, an item plays only if its position in this page's list is below
    // DEMO_MAX_CHANNELS. indexOf compares by equality, and an item it cannot find gives -1, which
    // is outside the range, so nothing plays. Focus and favourite are never restricted.
    val playItem: (ChannelWithEpg) -> Unit = { item ->
        if (!uiState.isDemoMode || channels.indexOf(item) in 0 until MainTvViewModel.DEMO_MAX_CHANNELS) onPlayChannel(item.channel)
    }
    val favoriteItem: (ChannelWithEpg) -> Unit = { onToggleFavorite(it.channel) }
    // A fresh list state is created whenever the source, page, group, category or submitted query
    // changes, so the list scrolls back to the top. Typing alone does not reset it, because only
    // the submitted searchQuery is a key.
    val listState = remember(uiState.sourceType, uiState.currentPage, uiState.selectedGroup, uiState.selectedCategoryFilter, uiState.searchQuery) { LazyListState() }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The banner appears for either demo or suspended licences; LicenseBanner chooses the
        // wording and accent colour.
        if (uiState.isDemoMode || uiState.isLicenseSuspended) {
            LicenseBanner(uiState, strings, onOpenSettings, onRefresh)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each tab shows its own count from the state. The All tab uses the total of available
            // channels, not the filtered total.
            listOf(
                ContentCategoryFilter.ALL to "${strings.contentAllTab} (${uiState.totalAvailableChannelsCount})",
                ContentCategoryFilter.LIVE to "${strings.contentLiveTab} (${uiState.liveCount})",
                ContentCategoryFilter.VOD to "${strings.contentVodTab} (${uiState.vodCount})",
                ContentCategoryFilter.SERIES to "${strings.contentSeriesTab} (${uiState.seriesCount})",
            ).forEach { (filter, label) ->
                HybridChip(selected = filter == uiState.selectedCategoryFilter, onClick = { onSelectCategory(filter) }) {
                    // Only the tab matching selectedCategoryFilter is drawn as selected; the
                    // others still call onSelectCategory when clicked.
                    Text(label, color = Color.White, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                cursorBrush = SolidColor(DiviniCyan),
                modifier = Modifier.weight(1f)
                    .background(DiviniBgCard, RoundedCornerShape(8.dp))
                    .border(1.dp, DiviniBorderGlass, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .onPreviewKeyEvent {
                        // Only the Enter release submits, so a single press sends the query once.
                        // Returning true for every Enter event, down and up, keeps Enter away from
                        // the field and from focus navigation.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) onSearchQueryChange(query)
                        it.key == Key.Enter
                    },
                decorationBox = { field ->
                    if (query.isEmpty()) Text(strings.searchPlaceholder, color = DiviniTextSecondary, fontSize = 13.sp, maxLines = 1)
                    field()
                }
            )
            // The button submits the same local text that Enter would.
            HybridButton(onClick = { onSearchQueryChange(query) }) { Text(strings.searchBtn, color = Color.White, fontSize = 12.sp) }
            // Clear appears if there is unsent typed text or an active submitted query. It empties
            // the field and submits "" so the list filter is dropped too.
            if (query.isNotEmpty() || uiState.searchQuery.isNotEmpty()) {
                HybridButton(onClick = { query = ""; onSearchQueryChange("") }) { Text(strings.clearSearchBtn, color = Color.White, fontSize = 12.sp) }
            }
        }
        if (compact) {
            // The item content is built once here and then called per index by the LazyRow; the
            // groups list supplies the count.
            val chipContent = GroupItemContent(groups, uiState, strings, onSelectGroup)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(groups.size, contentType = GroupsContentTypeLookup(NullContentType, groups)) { chipContent(this, it) }
            }
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!compact) {
                // The sidebar items receive the auto-select flag's State object, not its value, so
                // they read it when focus actually arrives.
                val sidebarContent = SidebarGroupItemContent(groups, uiState, strings, onSelectGroup, allowFocusAutoSelectState)
                // Focus entering the sidebar selects nothing; Up/Down inside it then select the focused group.
                Column(
                    Modifier.width(230.dp).fillMaxHeight()
                        .background(DiviniBgSurface, RoundedCornerShape(10.dp))
                        .padding(8.dp)
                        .onFocusChanged { if (!it.hasFocus) allowFocusAutoSelectState.value = false }
                        .onPreviewKeyEvent {
                            // Preview handlers run before focus moves, so the flag is already true
                            // when the same key press lands focus on the next group. Returning
                            // false lets the key carry on and move focus.
                            if (it.type == KeyEventType.KeyDown && (it.key == Key.DirectionUp || it.key == Key.DirectionDown)) allowFocusAutoSelectState.value = true
                            false
                        }
                ) {
                    // The title sits outside the LazyColumn, so it stays in place while the groups
                    // scroll.
                    Text(strings.categoriesSidebarTitle, color = DiviniTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(6.dp))
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(groups.size, contentType = GroupsContentTypeLookup(NullContentType, groups)) { sidebarContent(this, it) }
                    }
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // With no focused channel the panel shows the hint instead; its favourite button
                // works on the selected channel itself.
                FocusedChannelPanel(uiState.selectedChannel, strings, timeFormatter, onToggleFavorite)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The offset has no bound in either direction; each press moves every row's
                    // window by 30 minutes.
                    HybridButton(onClick = { epgOffsetHalfHoursState.intValue -= 1 }) { Text("◀ 30 min", color = Color.White, fontSize = 10.sp) }
                    // Direct returns to offset 0, the window that holds now; its label lambda is a
                    // shared instance from SourceEpgGuideScreenSingletons.
                    HybridButton(onClick = { epgOffsetHalfHoursState.intValue = 0 }, content = SourceEpgGuideScreenSingletons.directButtonLabel)
                    HybridButton(onClick = { epgOffsetHalfHoursState.intValue += 1 }) { Text("30 min ▶", color = Color.White, fontSize = 10.sp) }
                    // Example: with offset -2 and a 10:30 window, the header reads 09:30 – 12:30,
                    // matching what each row's timeline shows.
                    val shownStart = epgWindowStartMs + epgOffsetHalfHoursState.intValue * HALF_HOUR_MS
                    Text(
                        "${timeFormatter.format(Date(shownStart))} – ${timeFormatter.format(Date(shownStart + 6 * HALF_HOUR_MS))}",
                        color = DiviniCyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                    )
                    // Only Syncing, Discovering and Error states put a message in the bar; any
                    // other state shows nothing here.
                    when (val sync = uiState.syncState) {
                        is SyncState.Syncing -> Text(sync.message, color = DiviniCyan, fontSize = 11.sp, maxLines = 1)
                        is SyncState.Discovering -> Text(sync.message, color = DiviniCyan, fontSize = 11.sp, maxLines = 1)
                        is SyncState.Error -> Text(sync.errorMessage, color = DiviniError, fontSize = 11.sp, maxLines = 1)
                        else -> Unit
                    }
                    // No bounds are checked here: the requested page, even one before the first,
                    // goes to onSelectPage as is.
                    HybridButton(onClick = { onSelectPage(uiState.currentPage - 1) }) { Text(strings.prevPageBtn, color = Color.White, fontSize = 11.sp) }
                    // pageIndicator receives the current page, the total pages and the filtered
                    // channel count to build its text.
                    Text(strings.pageIndicator(uiState.currentPage, uiState.totalPages, uiState.totalFilteredChannelsCount), color = Color.White, fontSize = 12.sp)
                    HybridButton(onClick = { onSelectPage(uiState.currentPage + 1) }) { Text(strings.nextPageBtn, color = Color.White, fontSize = 11.sp) }
                }
                // Both row builders get the offset State itself rather than its value; each list
                // item then calls one of them depending on compact.
                val wideRow = ChannelItemContent(channels, uiState, epgWindowStartMs, epgWindowEndMs, timeFormatter, focusItem, playItem, favoriteItem, epgOffsetHalfHoursState)
                val compactRow = SourceEpgItemContent(channels, uiState, epgWindowStartMs, epgWindowEndMs, timeFormatter, focusItem, playItem, favoriteItem, epgOffsetHalfHoursState)
                // Keys are channel ids, which must be unique within the page, since a lazy list
                // rejects duplicate keys.
                LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        channels.size,
                        key = ItemKeyAt({ (it as ChannelWithEpg).channel.channelId }, channels),
                        contentType = ItemContentTypeAt(NullContentType, channels)
                    ) { if (compact) compactRow(this, it) else wideRow(this, it) }
                }
            }
        }
    }
}

// Demo or suspended notice with the number of channels shown, the activate and refresh buttons.
@Composable
private fun LicenseBanner(uiState: SourceEpgUiState, strings: AppStrings, onOpenSettings: () -> Unit, onRefresh: () -> Unit) {
    // suspended decides the whole banner: its accent, badge, title and subtitle; otherwise the
    // demo texts are used.
    val suspended = uiState.isLicenseSuspended
    val accent = if (suspended) DiviniError else DiviniWarning
    // onScreen counts the entries on the current page, while the title also gets the filtered
    // total. Example: 2 shown out of 150 filtered channels.
    val onScreen = uiState.channelsWithEpg.size
    // The background uses the accent at 14% alpha with a full-strength border, so the warning and
    // error variants differ by colour alone.
    Row(
        Modifier.fillMaxWidth().background(accent.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .border(1.dp, accent, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(Modifier.weight(1f)) {
            Text(if (suspended) strings.licenseSuspendedBadge else strings.demoBadge2Channels, color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                if (suspended) strings.suspendedBannerTitle(onScreen, uiState.totalFilteredChannelsCount) else strings.demoBannerTitle(onScreen, uiState.totalFilteredChannelsCount),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
            Text(if (suspended) strings.suspendedBannerSubtitle else strings.demoBannerSubtitle, color = DiviniTextSecondary, fontSize = 11.sp)
        }
        // Activation and refresh go straight to the caller's callbacks; the banner keeps no state.
        HybridButton(onClick = onOpenSettings, containerColor = DiviniPurpleDeep) { Text(strings.activateSerialBtn, color = Color.White, fontSize = 12.sp) }
        HybridButton(onClick = onRefresh) { Text(strings.refreshBtn, color = Color.White, fontSize = 12.sp) }
    }
}

// Now/next of the focused channel with its favourite toggle, or the hint when none is focused.
@Composable
private fun FocusedChannelPanel(
    selected: ChannelWithEpg?,
    strings: AppStrings,
    timeFormatter: SimpleDateFormat,
    onToggleFavorite: (ChannelEntity) -> Unit
) {
    // This builds the text "start – end  title" in HH:mm, and it is shared by the now and next
    // lines.
    val span: (EpgProgramEntity) -> String = {
        "${timeFormatter.format(Date(it.startTimeEpochMillis))} – ${timeFormatter.format(Date(it.endTimeEpochMillis))}  ${it.title}"
    }
    Column(
        Modifier.fillMaxWidth().background(DiviniBgSurface, RoundedCornerShape(10.dp))
            .border(1.dp, DiviniBorderGlass, RoundedCornerShape(10.dp)).padding(12.dp)
    ) {
        // The early return leaves the Column with only the hint, so no name, favourite button or
        // programme lines are drawn.
        if (selected == null) {
            Text(strings.selectChannelHint, color = DiviniTextSecondary, fontSize = 12.sp)
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(selected.channel.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // The button label follows isFavorite on the channel as passed in, so it changes only
            // when a new state arrives.
            HybridButton(onClick = ToggleFavoriteAction(onToggleFavorite, selected)) {
                Text(if (selected.channel.isFavorite) strings.removeFavoriteBtn else strings.favoriteBtn, color = Color.White, fontSize = 12.sp)
            }
        }
        val current = selected.currentProgram
        // With no current programme the line shows a dash, not the noNextEpg text used for the
        // next line.
        Text("${strings.liveLabel} : ${current?.let(span) ?: "—"}", color = DiviniCyan, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The description line appears only when the current programme exists and has a non-null
        // description.
        current?.description?.let { Text(it, color = DiviniTextSecondary, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        // The next line falls back to strings.noNextEpg when nextProgram is null.
        Text("${strings.nextLabel} : ${selected.nextProgram?.let(span) ?: strings.noNextEpg}", color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// One guide row: the channel cell (focus reports the channel, click or Enter plays) and its timeline.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ChannelEpgRow(
    entry: ChannelWithEpg,
    nowMillis: Long,
    epgWindowStartMs: Long,
    epgWindowEndMs: Long,
    epgOffsetHalfHours: Int,
    timeFormatter: SimpleDateFormat,
    showFavoriteButton: Boolean,
    onFocusChannel: () -> Unit,
    onOpenPlayer: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    val ch = entry.channel
    // Row focus is kept locally; it changes the cell's colours and border and passes emphasis to
    // the timeline's bars.
    var focused by remember { mutableStateOf(false) }
    // The shift is applied to both window ends, so the span stays 3 hours.
    val shift = epgOffsetHalfHours * HALF_HOUR_MS
    val shape = RoundedCornerShape(8.dp)
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.width(290.dp).fillMaxHeight()
                .background(if (focused) DiviniBgCardHover else DiviniBgCard, shape)
                .border(2.dp, if (focused) DiviniCyan else Color.Transparent, shape)
                .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocusChannel() }
                .onPointerEvent(PointerEventType.Enter) { onFocusChannel() }
                .clickable(onClick = onOpenPlayer)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Channels without a number show "--" in the fixed 40 dp column, so names stay
            // aligned.
            Text(ch.channelNumber?.toString() ?: "--", color = DiviniCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(40.dp))
            AsyncImage(model = ch.logoUrl, contentDescription = ch.name, modifier = Modifier.size(32.dp).clip(RoundedCornerShape(6.dp)).background(DiviniBgSurface))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(ch.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle is the current programme's title, or the channel's group when
                // nothing is airing.
                Text(entry.currentProgram?.title ?: ch.groupTitle, color = DiviniTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The star is hidden in compact rows; the focused-channel panel still offers the
            // favourite.
            if (showFavoriteButton) {
                Text(
                    if (ch.isFavorite) "★" else "☆", color = if (ch.isFavorite) Color(0xFFFFD166) else DiviniTextSecondary, fontSize = 16.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onToggleFavorite).padding(6.dp)
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // nowMillis is not shifted. Now always falls in the first half-hour of the unshifted
        // window, so any forward offset moves the now line out of view, while offsets from -1 to
        // -5 keep it visible.
        EpgThreeHourTimelineBar(
            programs = entry.windowPrograms,
            windowStartMs = epgWindowStartMs + shift,
            windowEndMs = epgWindowEndMs + shift,
            nowMillis = nowMillis,
            timeFormatter = timeFormatter,
            emptyLabel = ch.groupTitle,
            brandProgramBars = false,
            programBarTint = DiviniPurpleDeep,
            seriesProgramBarCeiling = 1f,
            emphasizeProgramBars = focused,
            modifier = Modifier.weight(1f).fillMaxHeight(),
            onChannelClick = onOpenPlayer
        )
    }
}

// One sidebar group: name and count badge, highlighted when selected; focus and click reported apart.
@Composable
internal fun SidebarGroupItem(name: String, count: Int, isSelected: Boolean, onFocus: () -> Unit, onClick: () -> Unit) {
    // Focus here only changes colours and reports onFocus; selecting a group happens through
    // onClick or whatever the caller does in onFocus.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.fillMaxWidth()
            .background(if (isSelected) DiviniPurpleDeep else if (focused) DiviniBgCardHover else Color.Transparent, shape)
            .border(2.dp, if (focused) DiviniCyan else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(name, color = Color.White, fontSize = 12.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // RoundedCornerShape(50) means 50% corners, which gives the count a pill-shaped badge.
        Text("$count", color = DiviniCyan, fontSize = 11.sp, modifier = Modifier.background(DiviniBgCard, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

/**
 * Cuts the programmes into consecutive segments covering [windowStartMs, windowEndMs): each
 * programme is clipped to the window and to the end of the previous one, and uncovered time
 * becomes a gap (null program). No programme in the window gives an empty list.
 */
internal fun epgTimelineSegments(programs: List<EpgProgramEntity>, windowStartMs: Long, windowEndMs: Long): List<EpgTimelineSegment> {
    val segments = mutableListOf<EpgTimelineSegment>()
    // cursor marks the end of the time already covered; it starts at the window start, so a
    // programme beginning later produces a leading gap.
    var cursor = windowStartMs
    // The loop runs over programmes sorted by start time, so cursor only moves forward; programmes
    // with equal starts keep their input order.
    for (program in programs.sortedBy { it.startTimeEpochMillis }) {
        // Clipping the start to the cursor cuts overlaps: a programme starting before the previous
        // one ended begins where that one stopped.
        val start = maxOf(program.startTimeEpochMillis, cursor)
        val end = minOf(program.endTimeEpochMillis, windowEndMs)
        // Programmes entirely before the cursor or entirely past the window end have end <= start
        // and are skipped, so every segment has a positive duration.
        if (end <= start) continue
        // Example: window 10:30–13:30 with A 10:00–10:45 and B 11:00–12:00 gives A for 15 min, a
        // 15 min gap, B for 60 min, then a 90 min trailing gap, 180 min in total.
        if (start > cursor) segments += EpgTimelineSegment(null, start - cursor)
        segments += EpgTimelineSegment(program, end - start)
        cursor = end
    }
    // The trailing gap is added only after at least one programme, so an empty window stays an
    // empty list and the caller shows its label.
    if (segments.isNotEmpty() && cursor < windowEndMs) segments += EpgTimelineSegment(null, windowEndMs - cursor)
    return segments
}

/**
 * Programme bars of one channel over the window, each as wide as its share of the window, with a
 * line at now; emptyLabel when nothing airs in it. Branded bars take programBarTint at
 * seriesProgramBarCeiling alpha; bars are dimmed unless emphasized or airing now. A tap anywhere
 * calls onChannelClick.
 */
@Composable
fun EpgThreeHourTimelineBar(
    programs: List<EpgProgramEntity>,
    windowStartMs: Long,
    windowEndMs: Long,
    nowMillis: Long,
    timeFormatter: SimpleDateFormat,
    emptyLabel: String,
    brandProgramBars: Boolean,
    programBarTint: Color,
    seriesProgramBarCeiling: Float,
    emphasizeProgramBars: Boolean,
    modifier: Modifier = Modifier,
    onChannelClick: () -> Unit
) {
    // Segments are recomputed only when the programme list (compared by equality) or either window
    // end changes, not when now moves.
    val segments = remember(programs, windowStartMs, windowEndMs) { epgTimelineSegments(programs, windowStartMs, windowEndMs) }
    // Branded bars use the tint at the ceiling alpha; unbranded bars always use DiviniPurpleDeep
    // at 0.7.
    val barColor = if (brandProgramBars) programBarTint.copy(alpha = seriesProgramBarCeiling) else DiviniPurpleDeep.copy(alpha = 0.7f)
    // Example: now 10:47 in a 10:30–13:30 window gives 17/180, about 0.094 of the width from the
    // left.
    val nowFraction = (nowMillis - windowStartMs).toFloat() / (windowEndMs - windowStartMs)
    Row(
        modifier
            .pointerInput(onChannelClick) { detectTapGestures { onChannelClick() } }
            .drawWithContent {
                // The content is drawn first, so the now line lies on top of the bars.
                drawContent()
                // Outside 0..1 the window does not contain now, for example after shifting it
                // forward, and no line is drawn.
                if (nowFraction in 0f..1f) {
                    val x = size.width * nowFraction
                    drawLine(DiviniMagenta, Offset(x, 0f), Offset(x, size.height), 2.dp.toPx())
                }
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (segments.isEmpty()) {
            Text(emptyLabel, color = DiviniTextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 8.dp))
        }
        for (segment in segments) {
            val program = segment.program
            // Airing is tested against the programme's real start and end, not its clipped
            // segment.
            val airing = program != null && nowMillis >= program.startTimeEpochMillis && nowMillis < program.endTimeEpochMillis
            Box(
                Modifier.weight(segment.durationMs.toFloat()).fillMaxHeight().padding(1.dp)
                    .background(
                        when {
                            // Gaps get a transparent box but still take up their share of the
                            // width, so later bars stay in the right place in time.
                            program == null -> Color.Transparent
                            // When neither the row is emphasized nor the programme airing, the bar
                            // drops to 55% of its alpha: 0.7 becomes 0.385.
                            emphasizeProgramBars || airing -> barColor
                            else -> barColor.copy(alpha = barColor.alpha * 0.55f)
                        },
                        RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                if (program != null) {
                    Column {
                        Text(program.title, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The label shows the programme's real start, so a bar clipped at the
                        // window's left edge can show a time before the window start.
                        Text(timeFormatter.format(Date(program.startTimeEpochMillis)), color = Color.White.copy(alpha = 0.7f), fontSize = 9.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}
