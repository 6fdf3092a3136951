/*
 * Holds fixed text labels as top-level composable lambdas with a RowScope receiver, the shape of a
 * Material button's content slot. Each val is initialized once, so every caller reuses one lambda
 * instance. None reads state or parameters, so the labels never change at runtime.
 */
package com.calvivo.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal val `lambda$642788141`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "✕",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}
/**
 * The 11sp variants cap text at one line, so a long label is cut off instead of wrapping and
 * making a narrow button taller.
 */
internal val `lambda$1138196597`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "✓ Tout confirmer",
        color = Color.White,
        fontSize = 11.sp,
        maxLines = 1,
    )
}
internal val `lambda$-773695060`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Tout décocher",
        color = Color.White,
        fontSize = 11.sp,
        maxLines = 1,
    )
}
/**
 * Same wording as the 11sp pair above, but at 12sp with no line cap, so this text wraps when space
 * runs short.
 */
internal val `lambda$1391590472`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "✓ Tout confirmer (auto)",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
internal val `lambda$920859839`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Tout décocher",
        color = Color.White,
        fontSize = 12.sp,
    )
}
internal val `lambda$-1863141623`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Annuler",
        color = Color.White,
        fontSize = 12.sp,
    )
}
internal val `lambda$-1808550391`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Annuler",
        color = Color.White,
        fontSize = 13.sp,
    )
}
internal val `lambda$-1350628103`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "← Retour",
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
/**
 * This is the only label not drawn in white; its fixed, fully opaque ARGB colour sets it apart
 * from the other actions.
 */
internal val `lambda$-477848598`: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "↩ Utiliser l'EPG ErsatzTV natif (aucun mappage externe)",
        color = Color(0xFFFDA4AF),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
