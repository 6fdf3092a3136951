/*
 * Stores the SRT latency in milliseconds, clamped to the range 50 to 5000.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSrtLatency(latencyMs: Int) {
    // For example, 20 is stored as 50 and 9000 as 5000.
    this[SettingsDataStore.Keys.SRT_LATENCY_MS] = latencyMs.coerceIn(50, 5000)
}
