/*
 * Renders the sidebar entry for the group name at a given index, and marks it selected when the
 * name equals the state's selected group. Both focus and click route to onSelectGroup, but the
 * focus path also depends on a shared auto-select flag.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calvivo.ui.i18n.AppStrings
import com.calvivo.ui.viewmodel.SourceEpgUiState

private class GroupItemContent(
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
        val clickCount = uiState.groupChannelCounts[group] ?: 0
        // The reserved names ALL and FAV get localized labels, and FAV also gets a star prefix.
        // Any other name is shown unchanged.
        val displayName = when (group) {
            "ALL" -> strings.allGroup
            "FAV" -> "★ ${strings.favoritesGroup}"
            else -> group
        }
        SidebarGroupItem(
            name = displayName,
            count = clickCount,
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
