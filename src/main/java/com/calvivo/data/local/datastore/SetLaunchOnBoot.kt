/*
 * Writes the launch-on-boot flag into preferences being edited, replacing any earlier value.
 */
package com.calvivo.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setLaunchOnBoot(enabled: Boolean) {
    this[SettingsDataStore.Keys.LAUNCH_ON_BOOT] = enabled
}
