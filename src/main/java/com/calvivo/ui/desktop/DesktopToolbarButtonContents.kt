/*
 * Holds four fixed composable lambdas that fill a row slot with white content: two bold 12sp text
 * labels and two 16dp icons. Each lambda is an internal mutable property, so every caller reading
 * it shares one instance until something reassigns it.
 */
package com.calvivo.ui.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

object DesktopToolbarButtonContents {

    /**
     * Draws "A" followed by a Unicode minus sign, the counterpart of the "A+" label below.
     */
    internal var zoomOutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "A\u2212",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The French content description is what accessibility services announce for this minus icon.
     */
    internal var minimizeIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Réduire",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }

    internal var zoomInLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "A+",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Close icon, with a French description for closing the application.
     */
    internal var closeAppIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Fermer l'application",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }
}
