/*
 * Wraps a key selector and an item list as an index-to-key function; an out-of-range index throws.
 */
package com.calvivo.ui.screens.settings

/** Maps a lazy-list index to the key of the item at that index. */
internal class ErsatzEpgFixDialogItemKey(
    internal val key: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
