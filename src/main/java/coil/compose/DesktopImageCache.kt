/*
 * Keeps decoded images in a bounded memory cache keyed by their URL or path. A miss is fetched on
 * the IO dispatcher over HTTP(S) or from a file, decoded through Skia and kept; any failure gives
 * null.
 */
package coil.compose

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopImageCache {
    // Past this many images the least recently used one is dropped.
    private const val MAX_ENTRIES = 300

    private val memory = Collections.synchronizedMap(object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) = size > MAX_ENTRIES
    })

    fun getMemory(key: String): ImageBitmap? = memory[key]

    suspend fun load(key: String): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = if (key.startsWith("http://") || key.startsWith("https://")) {
                URI(key).toURL().openConnection().run {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    getInputStream().use { it.readBytes() }
                }
            } else {
                (if (key.startsWith("file:")) File(URI(key)) else File(key)).readBytes()
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()?.also { memory[key] = it }
    }
}
