/*
 * An immutable snapshot of one section: its channels, its group names with per-group counts, and
 * its totals per category. The defaults describe an empty section whose only group is "ALL".
 */
package com.calvivo.ui.viewmodel

internal data class SectionCatalog(
  val sectionItems: List<CategorizedChannel> = emptyList(),
  val groups: List<String> = listOf("ALL"),
  val groupChannelCounts: Map<String, Int> = emptyMap(),
  val liveCount: Int = 0,
  val vodCount: Int = 0,
  val seriesCount: Int = 0,
  val totalAvailableChannelsCount: Int = 0,
)
