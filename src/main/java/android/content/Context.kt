/*
 * Provides context services on the local machine: preferences stored as JSON files, file and cache
 * folders under an app-data root, clipboard and connectivity managers, and opening URIs with the
 * system's default handlers. Preferences are cached by name in a process-wide map, so every
 * Context shares one instance per file.
 */
package android.content

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

open class Context {
    val packageName: String = "com.calvivo"

    val packageManager: PackageManager = PackageManager()

    val contentResolver: Any = Any()

    /**
     * The mode argument is ignored; the first call for a name creates prefs/<name>.json under the
     * app-data root, and later calls return that same cached instance.
     */
    fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
        return prefsCache.getOrPut(name) {
            val prefsDir = File(Settings.Secure.calviVoAppDataDir, "prefs").apply { mkdirs() }
            JsonFileSharedPreferences(File(prefsDir, "$name.json"))
        }
    }

    /** Dir under the OS app-data root — mirrors Android’s per-app file area. */
    fun getFilesDir(): File =
        File(Settings.Secure.calviVoAppDataDir, "files").also { it.mkdirs() }

    fun getCacheDir(): File =
        File(Settings.Secure.calviVoAppDataDir, "cache").also { it.mkdirs() }

    val applicationContext: Context
        get() = this

    /**
     * A new manager is built on every call; unknown names yield null.
     */
    fun getSystemService(name: String): Any? =
        when (name) {
            CLIPBOARD_SERVICE -> ClipboardManager()
            CONNECTIVITY_SERVICE -> ConnectivityManager()
            else -> null
        }

    /**
     * Only the intent's data URI is used; action, flags and type are ignored, and a blank URI does
     * nothing.
     */
    fun startActivity(intent: Intent) {
        val rawUri = intent.data?.toString()?.trim().orEmpty()
        if (rawUri.isEmpty()) return
        // An existing local file opens in its default application, and the method returns even if
        // that open fails; a missing file falls through to the browse path.
        if (rawUri.startsWith("file://")) {
            val file = runCatching { File(URI(rawUri)) }.getOrNull()
            if (file != null && file.exists()) {
                runCatching {
                    Desktop.getDesktop().open(file)
                }.getOrNull()
                return
            }
        }
        val openedWithDesktop =
            runCatching {
                if (!Desktop.isDesktopSupported()) return@runCatching false
                val desktop = Desktop.getDesktop()
                if (rawUri.startsWith("mailto:", ignoreCase = true) && desktop.isSupported(Desktop.Action.MAIL)) {
                    desktop.mail(URI(rawUri))
                    true
                } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(URI(rawUri))
                    true
                } else {
                    false
                }
            }.getOrDefault(false)
        if (openedWithDesktop) return
        // Fallback: let the Windows shell open the URI.
        runCatching {
            // Unlike the earlier steps, a failure to start this process is rethrown to the caller.
            ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", rawUri).start()
        }.getOrThrow()
    }

    fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {}

    companion object {
        const val MODE_PRIVATE: Int = 0
        const val CLIPBOARD_SERVICE = "clipboard"
        const val CONNECTIVITY_SERVICE = "connectivity"
        private val prefsCache = ConcurrentHashMap<String, SharedPreferences>()
    }
}
