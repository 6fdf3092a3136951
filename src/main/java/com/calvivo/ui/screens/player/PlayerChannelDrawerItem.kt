/*
 * Draws one row of the player's channel drawer: a fixed-width channel card on the left, a 1dp
 * divider, and a timeline of the channel's programmes within the EPG window on the right. The
 * class holds the whole channel list and the shared state once, and a lazy list calls it for each
 * row through the invoke operator on LazyItemScope. Clicks on both the card and the timeline go
 * through SelectChannelAction. Card focus goes through FocusChannelAction, which is
 * given the shared highlightedChannelId state that every row reads to decide whether to emphasize
 * its programme bars.
 */
package com.calvivo.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.ui.components.HybridCard
import com.calvivo.ui.screens.guide.EpgThreeHourTimelineBar
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.DiviniBgCardHover
import com.calvivo.ui.theme.DiviniBgSurface
import com.calvivo.ui.theme.DiviniBorderGlass
import com.calvivo.ui.theme.DiviniPurpleDeep
import com.calvivo.ui.viewmodel.ChannelWithEpg
import com.calvivo.ui.viewmodel.ContentCategoryFilter
import com.calvivo.ui.viewmodel.detectContentCategory
import java.text.SimpleDateFormat

/**
 * activeIndex only decides which row's card gets drawerFocusRequester, while activeChannelId
 * decides the playing colours. If activeIndex matches no row index, no card carries the requester.
 */
internal class PlayerChannelDrawerItem(
    private val items: List<ChannelWithEpg>,
    private val activeChannelId: String?,
    private val activeIndex: Int,
    private val drawerFocusRequester: FocusRequester,
    private val highlightedChannelId: MutableState<String?>,
    private val onSelectChannel: (ChannelEntity) -> Unit,
    private val onFocusChannel: (String) -> Unit,
    private val onToggleFavorite: (ChannelEntity) -> Unit,
    private val epgWindowStartMs: Long,
    private val epgWindowEndMs: Long,
    private val nowMillis: Long,
    private val timeFormatter: SimpleDateFormat
) {
    @Composable
operator fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    val ch = item.channel
    val isPlaying = ch.channelId == activeChannelId
    // Reading highlightedChannelId.value here ties this row's recomposition to the shared state,
    // so a focus change in one row updates the emphasis in every visible row.
    val isHighlighted = ch.channelId == highlightedChannelId.value
    // The category is computed once per channelId and is recomputed only when the row shows a
    // different channel.
    val category = remember(ch.channelId) { ch.detectContentCategory() }
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(340.dp)
                .fillMaxHeight()
                .background(DiviniBgSurface.copy(alpha = 0.84f))
                .padding(horizontal = 12.dp, vertical = 3.dp)
        ) {
            // Only the row at activeIndex attaches the requester, so requesting focus on it lands
            // on that one card and not on several.
            val cardModifier = if (index == activeIndex) {
                Modifier
                    .fillMaxSize()
                    .focusRequester(drawerFocusRequester)
            } else {
                Modifier.fillMaxSize()
            }
            // The click and focus lambdas are remembered with the channel and callbacks as keys. A
            // new lambda is created only when one of these changes, not on every recomposition.
            HybridCard(
                onClick = remember(ch, onSelectChannel) {
                    SelectChannelAction(onSelectChannel, ch)
                },
                modifier = cardModifier,
                onFocused = remember(ch, onFocusChannel, highlightedChannelId) {
                    FocusChannelAction(ch, onFocusChannel, highlightedChannelId)
                },
                shape = shape,
                containerColor = if (isPlaying) DiviniBgCardHover else DiviniBgCard,
                focusedBorderColor = DiviniPurpleDeep
            ) {
                PlayerChannelItemContent(ch, onToggleFavorite, category, item, isPlaying)
            }
        }
        // Thin vertical divider between the card column and the timeline column.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(DiviniBorderGlass)
        )
        // weight(1f) gives the timeline all the width left after the 340dp card column and the 1dp
        // divider.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(Color(0xFF080C14).copy(alpha = 0.58f))
                .pointerInput(Unit) {}
                .padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            // Live channels show their name; other content falls back from the
            // current programme's description to the channel's group title.
            val emptyLabel = if (category == ContentCategoryFilter.LIVE) {
                "Direct \u2022 ${ch.name}"
            } else {
                // The label falls back to groupTitle when there is no current programme or when
                // its description is null.
                item.currentProgram?.description ?: ch.groupTitle
            }
            // Non-live rows get branded bars tinted by category: series use one tint and every
            // other non-live category uses the other. Bars are emphasized while the row is
            // highlighted or playing, and a click on the timeline selects the channel just as the
            // card does.
            EpgThreeHourTimelineBar(
                programs = item.windowPrograms,
                windowStartMs = epgWindowStartMs,
                windowEndMs = epgWindowEndMs,
                nowMillis = nowMillis,
                timeFormatter = timeFormatter,
                emptyLabel = emptyLabel,
                brandProgramBars = category != ContentCategoryFilter.LIVE,
                programBarTint = if (category == ContentCategoryFilter.SERIES) {
                    Color(0xFFEC4899)
                } else {
                    Color(0xFFF59E0B)
                },
                seriesProgramBarCeiling = 0.56f,
                emphasizeProgramBars = isHighlighted || isPlaying,
                modifier = Modifier.fillMaxSize(),
                onChannelClick = remember(ch, onSelectChannel) {
                    SelectChannelAction(onSelectChannel, ch)
                }
            )
        }
    }
}

}
