/*
 * Holds categorized channel entries with per-category totals; the defaults describe an empty
 * catalog.
 */
package com.calvivo.ui.viewmodel

internal data class CategorizedCatalog(
    val items: List<CategorizedChannel> = emptyList(),
    val liveCount: Int = 0,
    val vodCount: Int = 0,
    val seriesCount: Int = 0
)
