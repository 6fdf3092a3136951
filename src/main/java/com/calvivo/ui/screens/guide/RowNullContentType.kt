/*
 * Row content-type function that ignores its argument and always returns null.
 */
package com.calvivo.ui.screens.guide

internal object RowNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
