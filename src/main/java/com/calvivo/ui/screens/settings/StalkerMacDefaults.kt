/*
 * Replaces a blank or whitespace-only Stalker MAC with a randomly generated one through the
 * callback; other values are left unchanged.
 */
package com.calvivo.ui.screens.settings

import com.calvivo.data.local.datastore.SettingsDataStore

internal fun ensureStalkerMac(
    stalkerMac: String,
    onStalkerMacChange: (String) -> Unit,
) {
    if (stalkerMac.isBlank()) {
        onStalkerMacChange(SettingsDataStore.generateRandomStalkerMac())
    }
}
