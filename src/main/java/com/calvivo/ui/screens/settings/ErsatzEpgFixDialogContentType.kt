/*
 * Looks up the item at the index in the captured list, then applies the selector to it; an
 * out-of-range index throws.
 */
package com.calvivo.ui.screens.settings

/** Maps a lazy-list index to the content type of the item at that index. */
internal class ErsatzEpgFixDialogContentType(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
