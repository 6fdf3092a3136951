/*
 * A toggle pill for both a TV remote and a mouse: cyan-outlined purple while selected, a card
 * colour otherwise, lighter while focused or hovered; a click or Enter fires onClick.
 */
package com.calvivo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calvivo.ui.theme.DiviniBgCard
import com.calvivo.ui.theme.DiviniBgCardHover
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniPurpleDeep

/**
 * Fill and border follow separate precedences: selection wins for the fill, focus wins for the
 * border. A selected chip under focus stays purple with a white border, an unselected hovered chip
 * gets the hover colour and no border, and a selected chip without focus shows the cyan border.
 * Hover alone never draws a border.
 */
@Composable
fun HybridChip(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Shared by hoverable and clickable and remembered, so focus and hover states survive
    // recomposition.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    // Fifty percent corners make both ends fully round at any height.
    val shape = RoundedCornerShape(50)
    // Branch order matters: with selected checked first, focus or hover cannot lighten a selected
    // chip.
    val fill = when {
        selected -> DiviniPurpleDeep
        focused || hovered -> DiviniBgCardHover
        else -> DiviniBgCard
    }
    // Padding sits inside the background and border, so the pill includes it.
    Row(
        modifier = modifier
            .background(fill, shape)
            .border(2.dp, if (focused) Color.White else if (selected) DiviniCyan else Color.Transparent, shape)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
