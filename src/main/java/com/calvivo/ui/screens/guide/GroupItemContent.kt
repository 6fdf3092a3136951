/*
 * Renders one chip in a lazy list of channel groups. Given an index, it reads the group name from
 * items and marks the chip selected when that name equals uiState.selectedGroup. The label is a
 * localized or raw name plus the group's channel count. Clicking calls onSelectGroup with that
 * name.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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

/*
 * Renders the sidebar entry for the group name at a given index, and marks it selected when the
 * name equals the state's selected group. Both focus and click route to onSelectGroup, but the
 * focus path also depends on a shared auto-select flag.
 */
internal class SidebarGroupItemContent(
    private val items: List<String>,
    private val uiState: SourceEpgUiState,
    private val strings: AppStrings,
    private val onSelectGroup: (String) -> Unit,
    private val allowFocusAutoSelectState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val group = items[index]
        val selected = group == uiState.selectedGroup
        // A group that is missing from the count map shows a count of zero.
        val channelCount = uiState.groupChannelCounts[group] ?: 0
        // The reserved names ALL and FAV get localized labels, and FAV also gets a star prefix.
        // Any other name is shown unchanged.
        val displayName = when (group) {
            "ALL" -> strings.allGroup
            "FAV" -> "★ ${strings.favoritesGroup}"
            else -> group
        }
        SidebarGroupItem(
            name = displayName,
            count = channelCount,
            isSelected = selected,
            // Focusing an unselected group selects it while auto-select on focus is allowed
            onFocus = remember(selected, onSelectGroup, group) {
                {
                    // The flag is read when the lambda runs and is not a remember key. Toggling it
                    // therefore takes effect without recreating the lambda.
                    if (!selected && allowFocusAutoSelectState.value) {
                        onSelectGroup(group)
                    }
                }
            },
            onClick = remember(onSelectGroup, group) { { onSelectGroup(group) } }
        )
    }
}
