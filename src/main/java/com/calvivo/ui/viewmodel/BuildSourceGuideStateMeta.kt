/*
 * Packs the five guide inputs into one untyped list, in parameter order, so several streams can be
 * combined with a single five-argument suspend function.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.repository.SyncState

/**
 * Bundles the combined guide state inputs into a single list.
 */
internal class BuildSourceGuideStateMeta :
  suspend (FilteredCatalog,
      ContentCategoryFilter,
      String,
      SyncState,
      GuideSettingsSlice) -> List<Any> {

  /**
   * Entries keep a fixed order (catalog, filter, query, sync state, settings), so any reader must
   * cast each one back by position.
   */
  override suspend fun invoke(
      catalog: FilteredCatalog,
      catFilter: ContentCategoryFilter,
      searchQuery: String,
      syncState: SyncState,
      settingsSlice: GuideSettingsSlice
  ): List<Any> = listOf(catalog, catFilter, searchQuery, syncState, settingsSlice)
}
