/*
 * Records the channel id and its source type name verbatim, on the same MutablePreferences, so one
 * edit commits both as a pair.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastPlayedChannel(channelId: String, sourceTypeName: String) {
    this[SettingsDataStore.Keys.LAST_PLAYED_CHANNEL_ID] = channelId
    this[SettingsDataStore.Keys.LAST_PLAYED_SOURCE_TYPE] = sourceTypeName
}
