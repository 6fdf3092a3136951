/*
 * Lays out one row of a channel list as a BoxScope extension, so the caller supplies the enclosing
 * Box and its size. The channel entity, its EPG wrapper, the active category and the playing flag
 * are only read, to choose texts, colours and which parts appear. The only output is the favourite
 * callback. No state is kept here, so new argument values simply redraw the row.
 */
package com.calvivo.ui.screens.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.ui.theme.DiviniBgSurface
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.viewmodel.ChannelWithEpg
import com.calvivo.ui.viewmodel.ContentCategoryFilter

// Content of a channel card in the player's channel drawer: number, logo, name/programme and favourite toggle.
@Composable
internal fun BoxScope.PlayerChannelItemContent(
    ch: ChannelEntity,
    onToggleFavorite: (ChannelEntity) -> Unit,
    category: ContentCategoryFilter,
    item: ChannelWithEpg,
    isPlaying: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null channel number becomes 0, so it falls through to the "--" case below when the
        // category is live.
        val number = ch.channelNumber ?: 0
        Text(
            text = when {
                // Any non-live category shows a bullet whatever the number. In the live category 7
                // becomes "07", and 123 stays "123" because padStart only pads up to two
                // characters.
                category != ContentCategoryFilter.LIVE -> "•"
                number > 0 -> number.toString().padStart(2, '0')
                else -> "--"
            },
            color = DiviniCyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(28.dp)
        )

        // The logo and its spacer are skipped together for a null, empty or whitespace URL, so the
        // name column then starts right after the number.
        if (!ch.logoUrl.isNullOrBlank()) {
            AsyncImage(
                model = ch.logoUrl,
                contentDescription = ch.name,
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(DiviniBgSurface)
            )
            Spacer(Modifier.width(8.dp))
        }

        // weight(1f) gives this column all the width left after the number, logo and star, so a
        // long name is cut with an ellipsis instead of pushing the star out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = ch.name,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The badge depends only on isPlaying, not on the category or the EPG data.
                if (isPlaying) {
                    Spacer(Modifier.width(6.dp))
                    Text("● LIVE", color = Color(0xFF06D6A0), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The group title is shown when the EPG wrapper has no current programme.
            Text(
                text = item.currentProgram?.title ?: ch.groupTitle,
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        val channelId = ch.channelId
        // Taps on this box pass the whole entity to onToggleFavorite. The row shows the new state
        // only after the caller supplies an updated ch.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .padding(start = 6.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(if (ch.isFavorite) Color(0x33FFD166) else Color.Transparent)
                // The pointerInput keys restart this detector when the channel id or favourite
                // flag changes, so a tap does not pass a stale ch.
                .pointerInput(channelId, ch.isFavorite, ToggleFavoriteTapHandler(onToggleFavorite, ch))
                .padding(horizontal = 6.dp, vertical = 4.dp)
        ) {
            // Favourites get a filled gold star on a tinted background, and others get a grey
            // outline star.
            Text(
                text = if (ch.isFavorite) "★" else "☆",
                color = if (ch.isFavorite) Color(0xFFFFD166) else Color(0xFF94A3B8),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
