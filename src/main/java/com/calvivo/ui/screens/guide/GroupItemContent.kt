/*
 * Renders one chip in a lazy list of channel groups. Given an index, it reads the group name from
 * items and marks the chip selected when that name equals uiState.selectedGroup. The label is a
 * localized or raw name plus the group's channel count. Clicking calls onSelectGroup with that
 * name.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.calvivo.ui.components.HybridChip
import com.calvivo.ui.i18n.AppStrings
import com.calvivo.ui.viewmodel.SourceEpgUiState

internal class GroupItemContent(
    private val items: List<String>,
    private val uiState: SourceEpgUiState,
    private val strings: AppStrings,
    private val onSelectGroup: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val groupName = items[index]
        val isSelected = groupName == uiState.selectedGroup
        // A group missing from groupChannelCounts shows zero instead of failing.
        val count = uiState.groupChannelCounts[groupName] ?: 0
        // ALL and FAV become localized labels and other names show as they are, so News with 12
        // channels reads News (12).
        val rawLabel = when (groupName) {
            "ALL" -> strings.allGroup
            "FAV" -> strings.favoritesGroup
            else -> groupName
        }
        val displayLabel = "$rawLabel ($count)"
        HybridChip(
            selected = isSelected,
            onClick = remember(groupName, onSelectGroup) { { onSelectGroup(groupName) } },
            content = {
                Text(
                    text = displayLabel,
                    fontSize = 11.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    color = Color.White
                )
            }
        )
    }
}
