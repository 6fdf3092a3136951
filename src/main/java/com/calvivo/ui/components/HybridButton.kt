/*
 * A button for both a TV remote and a mouse: it takes focus, highlights while focused or hovered,
 * and fires on a click or, through clickable, on Enter.
 */
package com.calvivo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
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
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.theme.DiviniPurpleDeep

/**
 * One interaction source feeds both hoverable and clickable, so focus from the remote or keyboard
 * and hover from the mouse land in the same two states read below. Focus or hover switches the
 * fill, but only focus draws the cyan border, so a hovered button gets the focused colour without
 * the ring. With indication set to null there is no ripple; the colour change is the only
 * feedback.
 */
@Composable
fun HybridButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = DiviniBgCard,
    focusedBackgroundColor: Color = DiviniPurpleDeep,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so the same source, and with it the focus and hover state, survives
    // recomposition.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    // Shared by background and border so the fill and the ring follow the same 8dp corners.
    val shape = RoundedCornerShape(8.dp)
    // Padding comes after background and border, so the coloured area includes the padding around
    // the content.
    Row(
        modifier = modifier
            .background(if (focused || hovered) focusedBackgroundColor else containerColor, shape)
            .border(2.dp, if (focused) DiviniCyan else Color.Transparent, shape)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

