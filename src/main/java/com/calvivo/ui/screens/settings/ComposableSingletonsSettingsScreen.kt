/*
 * Holds two fixed, bold, white button labels as top-level composable lambdas with a RowScope
 * receiver, each created once and shared by every caller.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val `lambda$266293488`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Installer la mise à jour",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
/**
 * Set one size below the 12sp label above; like it, this label has no line cap and can wrap.
 */
internal val `lambda$1636335926`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "✓ OK",
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
