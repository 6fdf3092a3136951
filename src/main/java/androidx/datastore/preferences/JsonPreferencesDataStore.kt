/*
 * Holds a preferences map in a state flow, loaded once from a JSON file and rewritten in full
 * after every update. Each entry is saved as an object with a one-letter type tag and its value,
 * and plain JSON values are also accepted on load. Updates run one at a time under a mutex:
 * transform the current snapshot, publish it, then persist it.
 */
package androidx.datastore.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Minimal JSON-backed DataStore.
 *
 * - Stores [Preferences] as a JSON object on disk.
 * - Primitive values only (String/Int/Long/Boolean).
 */
internal class JsonPreferencesDataStore(
    private val file: File,
) : DataStore<Preferences> {

    /**
     * Serializes updateData, so two concurrent transforms never start from the same snapshot.
     */
    private val mutex = Mutex()

    /**
     * Reads the file synchronously during construction, and the flow then always holds the latest
     * snapshot.
     */
    private val stateFlow = MutableStateFlow(loadFromDisk())

    override val data: Flow<Preferences> = stateFlow.asStateFlow()

    private fun loadFromDisk(): Preferences {
        if (!file.exists()) return Preferences(emptyMap())
        val map = mutableMapOf<Preferences.Key<*>, Any>()
        // Read and parse errors are swallowed, so an unreadable or malformed file loads as
        // whatever entries were gathered before the failure, usually none.
        runCatching {
            val obj = JSONObject(file.readText())
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.opt(k)
                if (v == null) continue
                if (v is JSONObject) {
                    // expected format: { "t": "b|i|l|s", "v": value }
                    val t = v.optString("t")
                    // Missing or unknown tags skip the entry, and a mistyped value falls back to
                    // the opt getter's default, such as false or 0.
                    when (t) {
                        "b" -> map[Preferences.Key<Any>(k)] = v.optBoolean("v")
                        "i" -> map[Preferences.Key<Any>(k)] = v.optInt("v")
                        "l" -> map[Preferences.Key<Any>(k)] = v.optLong("v")
                        "s" -> map[Preferences.Key<Any>(k)] = v.optString("v")
                        else -> Unit
                    }
                } else {
                    // also accept a raw json value
                    when (v) {
                        is Boolean -> map[Preferences.Key<Any>(k)] = v
                        is Int -> map[Preferences.Key<Any>(k)] = v
                        is Long -> map[Preferences.Key<Any>(k)] = v
                        is Number -> map[Preferences.Key<Any>(k)] = v.toLong()
                        is String -> map[Preferences.Key<Any>(k)] = v
                        else -> Unit
                    }
                }
            }
        }
        return Preferences(map)
    }

    private fun saveToDisk(prefs: Preferences) {
        runCatching {
            // Creates any missing parent directories so that the first save can succeed.
            file.parentFile?.mkdirs()
            val obj = JSONObject()
            // For example, Int 3 under count becomes "count": {"t": "i", "v": 3}, which
            // loadFromDisk reads back as an Int.
            for ((key, value) in prefs.backingMap.entries) {
                val name = key.name
                val jo = JSONObject()
                when (value) {
                    is Boolean -> {
                        jo.put("t", "b")
                        jo.put("v", value)
                    }
                    is Int -> {
                        jo.put("t", "i")
                        jo.put("v", value)
                    }
                    is Long -> {
                        jo.put("t", "l")
                        jo.put("v", value)
                    }
                    else -> {
                        // Any other type, including String, is written as its toString under tag
                        // s, so it reloads as a String.
                        jo.put("t", "s")
                        jo.put("v", value.toString())
                    }
                }
                obj.put(name, jo)
            }
            file.writeText(obj.toString(2))
        }
    }

    override suspend fun updateData(transform: suspend (Preferences) -> Preferences): Preferences {
        mutex.withLock {
            val current = stateFlow.value
            val updated = transform(current)
            // The new value is published before the write, and write errors are swallowed, so
            // collectors see it even if the file is left unchanged.
            stateFlow.value = updated
            saveToDisk(updated)
            return updated
        }
    }
}
