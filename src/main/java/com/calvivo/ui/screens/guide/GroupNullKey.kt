/*
 * A key function that ignores its argument and always returns null.
 */
package com.calvivo.ui.screens.guide

private val GroupNullKey: (Any?) -> Nothing? = { null }
