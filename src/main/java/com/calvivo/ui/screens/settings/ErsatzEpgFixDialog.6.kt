/*
 * Small composable pieces for an EPG channel-mapping dialog: row texts that reflect an
 * EpgMatchSuggestion's match and confirmation state, and list items for choosing an XMLTV channel.
 * The row helpers read only the suggestion passed in and hold no state. A choice made in the
 * picker goes back through the onSelect callback, where null means the mapping is cleared.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.calvivo.data.network.parser.EpgMatchSuggestion
import com.calvivo.data.network.parser.XmlTvChannelInfo
import com.calvivo.ui.components.HybridButton

@Composable
private fun androidx.compose.foundation.layout.RowScope.EpgMappingRowStatusText(row: EpgMatchSuggestion) {
    // A row counts as confirmed only when confirmed is set and a matched XML channel exists, so a
    // confirmed flag with no match still shows the hollow grey marker.
    Text(
        if (row.confirmed && row.matchedXmlChannel != null) "✓" else "○",
        color = if (row.confirmed && row.matchedXmlChannel != null) Color(0xFF34D399) else Color(0xFF94A3B8),
        fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.EpgMappingRowXmlLabel(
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
private fun androidx.compose.foundation.layout.RowScope.EpgMappingRowConfirmText(row: EpgMatchSuggestion) {
    Text(
        if (row.confirmed && row.matchedXmlChannel != null) "✓ Confirmé" else "○ Confirmer",
        color = if (row.confirmed && row.matchedXmlChannel != null) Color(0xFF34D399) else Color(0xFFCBD5E1),
        fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.EpgMappingRowChannelLabel(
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

private fun LazyListScope.XmlChannelPickerListItems(
    filtered: List<XmlTvChannelInfo>,
    onSelect: (XmlTvChannelInfo?) -> Unit,
) {
    // First entry selects no XML channel
    item {
        HybridButton(
            onClick = { onSelect(null) },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            color = Color(0xFF3B1D2A),
            content = { androidx.compose.material3.Text("Aucun") },
        )
    }
    // Keys are channel ids, so ids in filtered must be unique or the lazy list fails.
    items(filtered, key = { it.id }) { ch ->
        val label = ch.displayName.ifEmpty { ch.name }
        HybridButton(
            onClick = { onSelect(ch) },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            color = Color(0xFF1E1E1E),
            content = { androidx.compose.material3.Text(label.take(30)) },
        )
    }
}
