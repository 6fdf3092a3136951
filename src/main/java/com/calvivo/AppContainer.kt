/*
 * The app-wide holder of the singletons, created once by the start and read by the view model.
 */
package com.calvivo

import android.content.Context
import android.provider.Settings
import com.calvivo.data.local.datastore.SettingsDataStore
import com.calvivo.data.local.db.AppDatabase
import com.calvivo.data.local.db.SqliteJdbcAppDatabase
import com.calvivo.data.network.discovery.ErsatzTvDiscoveryClient
import com.calvivo.data.repository.IptvRepository
import com.calvivo.data.repository.LicenseRepository
import com.calvivo.data.update.AppUpdateManager
import java.io.File
import okhttp3.OkHttpClient

class AppContainer(val applicationContext: Context) {
    val settingsDataStore = SettingsDataStore(applicationContext)

    val database: AppDatabase = SqliteJdbcAppDatabase(File(Settings.Secure.calviVoAppDataDir, "databases/calvivo.db"))

    // One client for every HTTP caller, so they share its connection pool.
    val httpClient = OkHttpClient()

    val iptvRepository = IptvRepository(database, settingsDataStore, ErsatzTvDiscoveryClient(applicationContext, httpClient), httpClient)

    val licenseRepository = LicenseRepository(applicationContext, settingsDataStore, iptvRepository, httpClient)

    val appUpdateManager = AppUpdateManager(applicationContext, httpClient)
}
