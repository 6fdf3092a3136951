/*
 * Draws one card for an EPG match suggestion, with a toggle chip to confirm it and a button to
 * open the EPG picker. The labels and colours are computed once and then used by two layouts,
 * chosen by isCompactScreen. Both layouts wire the same two callbacks. The card looks approved
 * only when the row is confirmed and also has a matched XML channel. The chip and button contents
 * come from helper composables, which receive the row, the label and the caller's content scope.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.components.HybridChip
import com.calvivo.ui.theme.DiviniCyan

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
                    content = { compactChipContent(row, this) },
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
                content = { compactButtonContent(xmlLabel, row, this) },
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
                content = { wideChipContent(row, this) },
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
                content = { wideButtonContent(xmlLabel, row, this) },
            )
        }
    }
}
