/*
 * No-argument callable that selects its captured group name through onSelectGroup when invoked.
 */
package com.calvivo.ui.screens.guide

internal class SelectGroupAction(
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
