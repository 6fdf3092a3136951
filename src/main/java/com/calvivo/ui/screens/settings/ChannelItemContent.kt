/*
 * Renders one entry of the XMLTV channel list by index. It reads the channel from the captured
 * list, asks the matcher whether it is a Montreal candidate, and builds a full-width button whose
 * click passes that channel to onSelect. The candidate flag drives both the container color and a
 * trailing label, so the two always agree. An index outside the list throws before anything is
 * drawn.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.calvivo.data.network.parser.ErsatzEpgMatcher
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.theme.DiviniCyan

// Item content of the XMLTV channel picker list: one selectable button per channel.
class ChannelItemContent(
    private val items: List<XmlTvChannelInfo>,
    private val onSelect: (XmlTvChannelInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val xmlCh = items[index]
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
