/*
 * Callable run when a group gains focus. It selects the group only while the shared MutableState
 * flag is true.
 */
package com.calvivo.ui.screens.guide

import androidx.compose.runtime.MutableState

internal class SelectGroupOnFocus(
    private val isSelected: Boolean,
    private val onSelectGroup: (String) -> Unit,
    private val groupName: String,
    private val allowFocusAutoSelectState: MutableState<Boolean>
) : () -> Unit {
    // Selects the group on focus only while auto-selection is enabled
    private fun selectIfAllowed() {
        if (!allowFocusAutoSelectState.value) return
        // isSelected is fixed at construction, so an already-selected group is never re-selected.
        if (!isSelected) {
            onSelectGroup(groupName)
        }
    }

    override fun invoke() {
        selectIfAllowed()
    }
}
