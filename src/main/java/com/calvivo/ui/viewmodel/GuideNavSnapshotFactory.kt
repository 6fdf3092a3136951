/*
 * Bundles page, selected id, time and playing id into a GuideNavSnapshot.
 */
package com.calvivo.ui.viewmodel

internal suspend fun createGuideNavSnapshot(
    page: Int,
    selectedId: String?,
    now: Long,
    playingId: String?
): GuideNavSnapshot = GuideNavSnapshot(page, selectedId, now, playingId)
