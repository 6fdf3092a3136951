/*
 * Groups the guide page, the time and the selected and playing channel ids into one comparable
 * value.
 */
package com.calvivo.ui.viewmodel

internal data class GuideNavSnapshot(
    val page: Int,
    val selectedChannelId: String?,
    val nowMillis: Long,
    val playingChannelId: String?
)
