/*
 * Maps a list index to the content type of that group name.
 */
package com.calvivo.ui.screens.guide

internal class GroupsContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
