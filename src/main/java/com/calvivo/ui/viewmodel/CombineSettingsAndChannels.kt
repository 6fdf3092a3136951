/*
 * Bundles the settings with the ErsatzTV and manual channel lists as one Triple, in that order.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.datastore.AppSettings
import com.calvivo.data.local.db.entity.ChannelEntity

internal fun combineSettingsAndChannels(
    settings: AppSettings,
    ersatzChannels: List<ChannelEntity>,
    manualChannels: List<ChannelEntity>
) = Triple(settings, ersatzChannels, manualChannels)
