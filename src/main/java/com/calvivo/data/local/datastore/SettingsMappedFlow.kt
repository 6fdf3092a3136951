/*
 * Adapts a Flow of Preferences into a Flow of AppSettings by passing every upstream emission to a
 * SettingsFlowCollector.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsMappedFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsDataStore
) : Flow<AppSettings> {

    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        // Each collect call starts its own upstream collection, with a new collector wrapping the
        // caller's.
        upstream.collect(SettingsFlowCollector(collector, store))
    }
}
