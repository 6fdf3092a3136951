/*
 * Maps a list index to the key computed for that group name.
 */
package com.calvivo.ui.screens.guide

private class GroupKeyLookup(
    private val key: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
