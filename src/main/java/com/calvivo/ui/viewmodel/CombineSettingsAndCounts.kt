/*
 * Bundles the settings and both channel counts into the Triple shape that PlayingChannelWatcher
 * collects.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.datastore.AppSettings

internal fun combineSettingsAndCounts(
    settings: AppSettings,
    ersatzCount: Int,
    manualCount: Int
) = Triple(settings, ersatzCount, manualCount)
