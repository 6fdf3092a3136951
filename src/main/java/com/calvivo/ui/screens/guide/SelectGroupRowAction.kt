/*
 * No-argument callable that passes its captured group name to onSelectGroup on every invoke.
 */
package com.calvivo.ui.screens.guide

internal class SelectGroupRowAction(
    private val onSelectGroup: (String) -> Unit,
    private val groupName: String
) : () -> Unit {
    private fun select() {
        onSelectGroup(groupName)
    }

    override fun invoke() {
        select()
    }
}
