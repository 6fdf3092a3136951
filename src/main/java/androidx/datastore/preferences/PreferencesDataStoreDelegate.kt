/*
 * Provides a property delegate that gives every Context the same JSON-backed store for a given
 * name, creating it on first access. The receiver and the property are ignored. The store's file
 * is name.preferences.json under Settings.Secure.calviVoAppDataDir.
 */
package androidx.datastore.preferences

import android.content.Context
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty

/** In-memory cache of the created stores so the same instance is shared per [name]. */
private val storesByName = ConcurrentHashMap<String, DataStore<Preferences>>()

/**
 * Each read goes through the shared cache, so two properties declared with the same name get one
 * instance and one file.
 */
fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { _, _ ->
        storesByName.getOrPut(name) {
            val file = File(Settings.Secure.calviVoAppDataDir, "$name.preferences.json")
            JsonPreferencesDataStore(file)
        }
    }
