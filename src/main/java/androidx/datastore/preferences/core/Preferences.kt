/*
 * Read-only preference lookup over a map keyed by Key objects; toMutablePreferences copies the
 * map, so edits leave this instance unchanged.
 */
package androidx.datastore.preferences.core

open class Preferences internal constructor(internal val backingMap: Map<Key<*>, Any>) {
    open operator fun <T> get(key: Key<T>): T? = backingMap[key] as? T

    class Key<T>(val name: String) {
        /**
         * Keys match by name alone, so stringPreferencesKey("a") and intPreferencesKey("a")
         * address the same entry.
         */
        override fun equals(other: Any?): Boolean = other is Key<*> && other.name == this.name
        override fun hashCode(): Int = name.hashCode()
        override fun toString(): String = name
    }

    fun toMutablePreferences(): MutablePreferences {
        return MutablePreferences(backingMap.toMutableMap())
    }
}
