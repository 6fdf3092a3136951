/*
 * Typed key factories and an edit helper that copies the current preferences, lets transform
 * mutate the copy, then stores the result through updateData.
 */
@file:JvmName("PreferencesKt")

package androidx.datastore.preferences.core

import androidx.datastore.core.DataStore

fun stringPreferencesKey(name: String): Preferences.Key<String> = Preferences.Key(name)
fun booleanPreferencesKey(name: String): Preferences.Key<Boolean> = Preferences.Key(name)
fun longPreferencesKey(name: String): Preferences.Key<Long> = Preferences.Key(name)
fun intPreferencesKey(name: String): Preferences.Key<Int> = Preferences.Key(name)

suspend fun DataStore<Preferences>.edit(transform: suspend (MutablePreferences) -> Unit): Preferences {
    return updateData { prefs ->
        val mutable = prefs.toMutablePreferences()
        transform(mutable)
        // Copying into a new LinkedHashMap detaches the stored snapshot, so later writes through a
        // retained MutablePreferences don't alter it.
        Preferences(LinkedHashMap(mutable.mutableMap))
    }
}
