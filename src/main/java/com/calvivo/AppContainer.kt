/*
 * The app-wide holder of the singletons, created once by the start and read by the view model.
 */
package com.calvivo

import android.content.Context
import android.provider.Settings
import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.data.local.db.AppDatabase
import com.calvivo.data.local.db.SqliteJdbcAppDatabase
import java.io.File

class AppContainer(val applicationContext: Context) {
    val settingsDataStore = SettingsDataStore(applicationContext)

    val database: AppDatabase = SqliteJdbcAppDatabase(File(Settings.Secure.calviVoAppDataDir, "databases/calvivo.db"))
}
