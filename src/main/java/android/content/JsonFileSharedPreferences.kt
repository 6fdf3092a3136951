/*
 * Keeps preferences in an in-memory concurrent map that is loaded once from a JSON file and
 * rewritten in full on every commit. Edits collect in a per-editor pending map and reach the
 * shared map only when commit or apply runs, and apply is synchronous. Getters convert values
 * loosely, so a value stored as one type can often be read as another.
 */
package android.content

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.json.JSONObject

internal class JsonFileSharedPreferences(
    private val file: File,
) : SharedPreferences {
    private val map = ConcurrentHashMap<String, Any>()

    /**
     * An unreadable or malformed file is ignored and the map starts empty; JSON nulls are skipped
     * because the concurrent map cannot hold null.
     */
    init {
        if (file.exists()) {
            runCatching {
                val o = JSONObject(file.readText(Charsets.UTF_8))
                for (k in o.keys()) {
                    val v = o.opt(k)
                    if (v != null && v != JSONObject.NULL) {
                        map[k] = v
                    }
                }
            }
        }
    }

    /**
     * Writes every entry as indented JSON; write errors are swallowed, so the in-memory map can
     * run ahead of the file.
     */
    private fun persist() {
        runCatching {
            file.parentFile?.mkdirs()
            val o = JSONObject()
            for ((k, v) in map) {
                o.put(k, v)
            }
            file.writeText(o.toString(2), Charsets.UTF_8)
        }
    }

    override fun getString(key: String, defValue: String?): String? =
        map[key]?.toString() ?: defValue

    /**
     * A stored "true" or "false" string is also accepted; any other text, such as "yes", yields
     * the default.
     */
    override fun getBoolean(key: String, defValue: Boolean): Boolean =
        when (val v = map[key]) {
            is Boolean -> v
            else -> v?.toString()?.toBooleanStrictOrNull() ?: defValue
        }

    /**
     * Numbers are truncated, so a stored 3.9 reads as 3; numeric text like "42" parses, and
     * anything else gives the default.
     */
    override fun getInt(key: String, defValue: Int): Int =
        when (val v = map[key]) {
            is Number -> v.toInt()
            else -> v?.toString()?.toIntOrNull() ?: defValue
        }

    override fun getLong(key: String, defValue: Long): Long =
        when (val v = map[key]) {
            is Number -> v.toLong()
            else -> v?.toString()?.toLongOrNull() ?: defValue
        }

    override fun edit(): SharedPreferences.Editor =
        object : SharedPreferences.Editor {
            // A null value marks a key for removal on commit.
            private val pending = LinkedHashMap<String, Any?>()
            private var clearRequested = false

            override fun putString(key: String, value: String?): SharedPreferences.Editor {
                pending[key] = value
                return this
            }

            override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
                pending[key] = value
                return this
            }

            override fun putInt(key: String, value: Int): SharedPreferences.Editor {
                pending[key] = value
                return this
            }

            override fun putLong(key: String, value: Long): SharedPreferences.Editor {
                pending[key] = value
                return this
            }

            override fun remove(key: String): SharedPreferences.Editor {
                pending[key] = null
                return this
            }

            // Clearing also drops puts made earlier on this editor, but puts made after it still
            // apply once the map is emptied.
            override fun clear(): SharedPreferences.Editor {
                clearRequested = true
                pending.clear()
                return this
            }

            override fun apply() {
                commit()
            }

            // Always reports success, even if persisting fails.
            override fun commit(): Boolean {
                if (clearRequested) {
                    map.clear()
                }
                for ((k, v) in pending) {
                    if (v == null) {
                        map.remove(k)
                    } else {
                        map[k] = v
                    }
                }
                persist()
                return true
            }
        }
}
