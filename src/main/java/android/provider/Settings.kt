/*
 * The per-user app-data root that Context, the datastore delegate and the update manager build on,
 * and the machine id that LicenseRepository reads as ANDROID_ID. The JVM property
 * calvivo.appDataDir points the root at another folder.
 */
package android.provider

import java.io.File

object Settings {
    object Secure {
        const val ANDROID_ID: String = "android_id"

        /** %APPDATA%\CalviVo on Windows, $XDG_DATA_HOME/CalviVo or ~/.local/share/CalviVo elsewhere. */
        val calviVoAppDataDir: File
            get() {
                val dir = System.getProperty("calvivo.appDataDir")?.takeIf { it.isNotBlank() }?.let(::File)
                    ?: System.getenv("APPDATA")?.takeIf { it.isNotBlank() }?.let { File(it, "CalviVo") }
                    ?: File(
                        System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                            ?: File(System.getProperty("user.home"), ".local/share").path,
                        "CalviVo"
                    )
                return dir.also { it.mkdirs() }
            }

        /** The machine id for ANDROID_ID (Windows MachineGuid or /etc/machine-id), null when none is found. */
        fun getString(resolver: Any?, name: String): String? {
            if (name != ANDROID_ID) return null
            return runCatching {
                val raw = if (System.getProperty("os.name").orEmpty().contains("win", ignoreCase = true)) {
                    ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                        .start().inputStream.bufferedReader().readText().substringAfter("REG_SZ", "")
                } else {
                    File("/etc/machine-id").readText()
                }
                raw.filter { it.isLetterOrDigit() }.take(16).lowercase()
            }.getOrNull()?.takeIf { it.length == 16 }
        }
    }
}
