/*
 * Renders a full-screen picker that binds one Ersatz channel, taken from the row, to a channel
 * from the XMLTV list. The caller owns the search text and receives each edit through
 * onSearchQueryChange. The composable only derives a filtered and sorted list from that text, then
 * reports the user's pick through onSelect or a return through onBack. The list is cached with
 * remember and is rebuilt only when the channel list or the query changes.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.ErsatzEpgMatcher
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.theme.DiviniCyan

@Composable
private fun XmlChannelPickerOverlay(
    row: EpgMatchSuggestion,
    xmlChannels: List<XmlTvChannelInfo>,
    searchQuery: String,
    isCompactScreen: Boolean,
    onSearchQueryChange: (String) -> Unit,
    onSelect: (XmlTvChannelInfo) -> Unit,
    onBack: () -> Unit
) {
    // Montreal candidates first, then alphabetical by primary name
    val filtered = remember(xmlChannels, searchQuery) {
        // The query and every candidate field pass through the same normalize call, so matching is
        // a plain substring test on normalized text on both sides.
        val q = ErsatzEpgMatcher.normalize(searchQuery)
        (if (q.isEmpty()) {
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
                backgroundColor = Color(0xFF334155)
            ) {
                Text("Retour")
            }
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
            items(filtered) { ch ->
                HybridButton(onClick = { onSelect(ch) }) {
                    Text(ch.primaryName)
                }
            }
        }
    }
}
