/*
 * The app-wide holder of the singletons, created once by the start and read by the view model.
 */
package com.calvivo

import android.content.Context
import com.calvivo.data.local.datastore.SettingsDataStore

class AppContainer(val applicationContext: Context) {
    val settingsDataStore = SettingsDataStore(applicationContext)
}
