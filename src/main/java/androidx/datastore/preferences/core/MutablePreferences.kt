/*
 * Editable preferences whose setters write directly into the map that the inherited get reads.
 */
package androidx.datastore.preferences.core

class MutablePreferences internal constructor(
        internal val mutableMap: MutableMap<Preferences.Key<*>, Any>
) : Preferences(mutableMap) { // Shares the map with the parent Preferences
    operator fun <T> set(key: Preferences.Key<T>, value: T) {
        // Setting null deletes the key because the map holds only non-null values.
        if (value == null) {
            mutableMap.remove(key)
        } else {
            mutableMap[key] = value
        }
    }
    fun <T> remove(key: Preferences.Key<T>) { mutableMap.remove(key) }
    fun clear() { mutableMap.clear() }
}
