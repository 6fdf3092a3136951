/*
 * Holds one shared composable lambda that draws a bold, white, 10sp "Direct" label inside a row
 * layout.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Because this is an object, the lambda is built once and every caller reuses that same instance.
 */
internal object SourceEpgGuideScreenSingletons {
    // Content of the "Direct" hybrid button in the source EPG guide.
    internal val directButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Direct", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
