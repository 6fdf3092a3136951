package com.calvivo.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Contenu du bouton d'installation de la mise à jour. */
internal val InstallUpdateButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Installer la mise à jour",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = Color.White
    )
}

/** Contenu du bouton d'installation de la mise à jour. */
internal val CompactInstallUpdateButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Installer la mise à jour",
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        color = Color.White
    )
}
