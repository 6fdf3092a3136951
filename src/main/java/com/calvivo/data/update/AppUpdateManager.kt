/*
 * Checks a remote JSON manifest for a newer build, then downloads, verifies and launches a Windows
 * installer, publishing each phase as an AppUpdateState through a StateFlow. checkForUpdate
 * fetches the manifest and resolves the download URL. When the remote version code is higher, it
 * stores the size, version code and hash in volatile fields that downloadAndInstallUpdate falls
 * back on, so a check should come before any download that omits them. The AtomicBoolean
 * isDownloading stops downloads from overlapping and makes checks return early while one runs. A
 * download must pass size, header and optional SHA-256 checks before its part file is renamed and
 * launchInstaller starts the setup program and ends the process.
 */
package com.calvivo.data.update

import android.app.Activity
import android.content.Context
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AppUpdateManager(
    context: Context,
    httpClient: OkHttpClient
) {
    private val appContext = context.applicationContext
    
    // HTTP client with short timeouts for the JSON version check
    private val checkHttpClient = httpClient.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Longer read timeout for the installer download; the 180 seconds bound each gap between
     * reads, not the whole transfer.
     */
    private val downloadHttpClient = httpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Written from IO and Main dispatchers; each phase replaces the previous value, so observers
     * see only the latest state.
     */
    private val _updateState = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val updateState: StateFlow<AppUpdateState> = _updateState.asStateFlow()

    /**
     * Set by compareAndSet at the start of a download and cleared in its finally block; checks
     * skip entirely while it is true.
     */
    private val isDownloading = AtomicBoolean(false)
    /**
     * These three fields are filled only when a check finds a newer version; zero or blank means
     * unknown and disables the matching validation in the download.
     */
    @Volatile private var lastCheckedFileSizeBytes: Long = 0L
    @Volatile private var lastCheckedVersionCode: Int = 0
    @Volatile private var lastCheckedExpectedSha256: String = ""

    fun attachActivity(activity: Activity) {}
    fun onActivityResumed(activity: Activity) {}
    fun detachActivity(activity: Activity) {}

    /**
     * Computed once on first access; falls back to the fixed name when package info is missing,
     * throws, or has no versionName.
     */
    val currentVersionName: String by lazy {
        try {
            val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            info.versionName ?: "1.7.9"
        } catch (e: Throwable) {
            "1.7.9"
        }
    }

    /**
     * longVersionCode is truncated to Int; any Throwable yields the fixed fallback code.
     */
    val currentVersionCode: Int by lazy {
        try {
            val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            info.longVersionCode.toInt()
        } catch (e: Throwable) {
            34
        }
    }

    // The update host; the JVM property calvivo.updateBaseUrl, read at each check, replaces it
    private val updateBaseUrl: String
        get() = System.getProperty("calvivo.updateBaseUrl") ?: "https://www.updates.example"

    /**
     * Performs a lightweight JSON check against the remote version.json.
     * If silent is true, no "Checking" state or error is shown, and an already shown
     * "UpdateAvailable" state is not replaced by "UpToDate".
     */
    suspend fun checkForUpdate(silent: Boolean = false, autoDownloadAndInstall: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // Returns without touching state, so a running download's progress is not overwritten by
        // Checking or UpToDate.
        if (isDownloading.get()) return@withContext

        if (!silent) {
            _updateState.value = AppUpdateState.Checking("Recherche de mise à jour Windows PC (www.updates.example)...")
        }

        try {
            // The current-time query parameter makes every request URL distinct, so no cached copy
            // of the manifest is reused.
            val versionJsonUrl = "$updateBaseUrl/downloads/windows/version.json?t=${System.currentTimeMillis()}"
            val request = Request.Builder()
                .url(versionJsonUrl)
                .header("User-Agent", "CalviVo/$currentVersionName (Windows PC)")
                .get()
                .build()

            // execute() blocks, which is why the function runs on Dispatchers.IO; use closes the
            // response on every path.
            checkHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code}")
                }

                // A missing body becomes an empty string, which JSONObject rejects; the exception
                // is caught below and shown as Error unless silent.
                val bodyStr = response.body?.string() ?: ""
                val json = JSONObject(bodyStr)
                // A manifest without version_code defaults to the current code, so the comparison
                // below fails and the result is UpToDate.
                val remoteCode = json.optInt("version_code", currentVersionCode)
                val remoteName = json.optString("version_name", currentVersionName)
                val rawDownloadUrl = json.optString("download_url", "").trim()
                val notes = json.optString("release_notes", "")
                val fileSize = json.optLong("file_size", 0L)
                // The hash is trimmed and lowercased here; the download still compares it ignoring
                // case.
                val sha256 = json.optString("sha256", "").trim().lowercase()

                // Relative paths are joined to the base host, e.g. "downloads/windows/Setup.exe"
                // becomes base + "/downloads/windows/Setup.exe"; absolute http or https URLs are
                // kept as is.
                val fullDownloadUrl = if (rawDownloadUrl.isNotBlank()) {
                    if (rawDownloadUrl.startsWith("http://") || rawDownloadUrl.startsWith("https://")) {
                        rawDownloadUrl
                    } else {
                        val path = if (rawDownloadUrl.startsWith("/")) rawDownloadUrl else "/$rawDownloadUrl"
                        "$updateBaseUrl$path"
                    }
                } else {
                    ""
                }

                // Needs both a strictly higher code and a usable URL, e.g. remote 35 against
                // current 34 qualifies, while 34 against 34 does not.
                if (remoteCode > currentVersionCode && fullDownloadUrl.isNotBlank()) {
                    // The fields are written before the state is published, so a download started
                    // from the UpdateAvailable state finds them.
                    lastCheckedFileSizeBytes = fileSize
                    lastCheckedVersionCode = remoteCode
                    lastCheckedExpectedSha256 = sha256
                    _updateState.value = AppUpdateState.UpdateAvailable(
                        versionCode = remoteCode,
                        versionName = remoteName,
                        downloadUrl = fullDownloadUrl,
                        releaseNotes = notes,
                        fileSizeBytes = fileSize
                    )

                    if (autoDownloadAndInstall) {
                        // Runs inside this same coroutine, so checkForUpdate does not return until
                        // the download and launch attempt have finished.
                        downloadAndInstallUpdate(fullDownloadUrl, remoteName, fileSize, remoteCode)
                    }
                } else if (!silent || _updateState.value !is AppUpdateState.UpdateAvailable) {
                    _updateState.value = AppUpdateState.UpToDate(currentVersionName, currentVersionCode)
                }
            }
        } catch (e: Throwable) {
            // Silent failures leave the state unchanged.
            if (!silent) {
                _updateState.value = AppUpdateState.Error("Serveur de mise à jour Windows PC injoignable : ${e.localizedMessage ?: "Erreur réseau"}")
            }
        }
    }

    /**
     * Downloads the Windows installer (.exe or .msi) into the app data "updates" directory,
     * verifies it and launches it.
     */
    suspend fun downloadAndInstallUpdate(
        downloadUrl: String,
        versionName: String,
        expectedSizeBytes: Long = 0L,
        versionCode: Int = 0
    ): Unit = withContext(Dispatchers.IO) {
        // Only one caller gets past this; concurrent callers return at once without changing
        // state.
        if (!isDownloading.compareAndSet(false, true)) return@withContext

        // Explicit arguments win; zero or less falls back to the values saved by the last
        // successful check.
        val effectiveExpectedSize = if (expectedSizeBytes > 0L) expectedSizeBytes else lastCheckedFileSizeBytes
        val effectiveVersionCode = if (versionCode > 0) versionCode else lastCheckedVersionCode
        // The hash always comes from the last check, as there is no parameter for it.
        val expectedSha256 = lastCheckedExpectedSha256

        val updatesDir = File(Settings.Secure.calviVoAppDataDir, "updates")
        updatesDir.mkdirs()

        // Clean out old download update files
        updatesDir.listFiles()?.forEach { it.runCatching { delete() } }

        // Keeps only filename-safe characters, e.g. "2.0 (beta)" becomes "2.0beta"; an empty
        // result becomes "latest".
        val cleanName = versionName.replace(Regex("[^0-9A-Za-z._-]"), "").ifBlank { "latest" }
        
        // Determine installer format (.exe or .msi)
        val isMsi = downloadUrl.substringBefore('?').endsWith(".msi", ignoreCase = true)
        // The format is taken from the URL path before any query, so ".../Setup.MSI?x=1" is
        // treated as msi.
        val extension = if (isMsi) "msi" else "exe"
        // Bytes land in a .part file, so a partial download never carries the final installer
        // name.
        val partFile = File(updatesDir, "CalviVo-PC-Setup-$cleanName.$extension.part")
        val targetFile = File(updatesDir, "CalviVo-PC-Setup-$cleanName.$extension")

        try {
            _updateState.value = AppUpdateState.Downloading(versionName, 0)

            // With version code 35, ".../Setup.exe" becomes ".../Setup.exe?v=35"; an existing
            // query gets "&v=35" instead.
            val cacheBuster = if (effectiveVersionCode > 0) "v=$effectiveVersionCode" else "t=${System.currentTimeMillis()}"
            val safeDownloadUrl = if (downloadUrl.contains("?")) "$downloadUrl&$cacheBuster" else "$downloadUrl?$cacheBuster"

            var lastError: Throwable? = null
            var success = false

            // Two attempts with a one-second pause between them; lastError keeps the most recent
            // failure for the final report.
            for (attempt in 1..2) {
                try {
                    // Each attempt starts from an empty file; there is no resume.
                    if (partFile.exists()) partFile.delete()

                    val request = Request.Builder()
                        .url(safeDownloadUrl)
                        .header("User-Agent", "CalviVo/$currentVersionName (Windows PC)")
                        .get()
                        .build()

                    downloadHttpClient.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("Erreur téléchargement installateur (HTTP ${response.code})")
                        // response.request is the request that produced this response after any
                        // redirects, so the scheme checked is the one that actually served the
                        // file.
                        if (expectedSha256.isBlank() && !response.request.url.isHttps) {
                            throw IllegalStateException("Installateur refusé : connexion non chiffrée sans empreinte SHA-256")
                        }

                        val body = response.body ?: throw IllegalStateException("Fichier installateur vide")
                        val totalBytes = body.contentLength()
                        // contentLength() is -1 when unknown, so the manifest size is used next;
                        // zero disables percentage updates and leaves progress at 0.
                        val progressDenominator = when {
                            totalBytes > 0L -> totalBytes
                            effectiveExpectedSize > 0L -> effectiveExpectedSize
                            else -> 0L
                        }
                        
                        body.byteStream().use { input ->
                            FileOutputStream(partFile).use { output ->
                                val buffer = ByteArray(32768)
                                var downloadedBytes: Long = 0L
                                var lastReportedPct = -1

                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    output.write(buffer, 0, read)
                                    downloadedBytes += read

                                    if (progressDenominator > 0L) {
                                        // E.g. 5,000,000 of 20,000,000 bytes gives 25; coerceIn
                                        // caps at 100 when more bytes arrive than expected.
                                        val pct = ((downloadedBytes * 100L) / progressDenominator).toInt().coerceIn(0, 100)
                                        // Publishes only when the percentage changes, so progress
                                        // emits at most one update per percent instead of one per
                                        // buffer.
                                        if (pct != lastReportedPct) {
                                            lastReportedPct = pct
                                            _updateState.value = AppUpdateState.Downloading(versionName, pct)
                                        }
                                    }
                                }
                                output.flush()
                            }
                        }

                        // Validation of file size
                        val actualLen = partFile.length()
                        // Files of 10,000,000 bytes or fewer are rejected whatever the headers
                        // say; launchInstaller applies the same threshold.
                        if (actualLen <= 10_000_000L) {
                            throw IllegalStateException("Installateur téléchargé incomplet ($actualLen octets)")
                        }
                        // Each known size, from the header or from the manifest, must match
                        // exactly.
                        if (totalBytes > 0L && actualLen != totalBytes) {
                            throw IllegalStateException("Taille incorrecte ($actualLen / $totalBytes octets)")
                        }
                        if (effectiveExpectedSize > 0L && actualLen != effectiveExpectedSize) {
                            throw IllegalStateException("Taille attendue non conforme ($actualLen / $effectiveExpectedSize octets)")
                        }
                    }

                    // Validate binary magic signature (MZ for EXE, D0CF11E0 for MSI compound files)
                    val validMagic = FileInputStream(partFile).use { fis ->
                        val header = ByteArray(4)
                        // readCount guards the comparison so bytes never read, left as zero in the
                        // buffer, cannot count as a match.
                        val readCount = fis.read(header)
                        if (isMsi) {
                            readCount >= 4 && header[0] == 0xD0.toByte() && header[1] == 0xCF.toByte() &&
                                    header[2] == 0x11.toByte() && header[3] == 0xE0.toByte()
                        } else {
                            readCount >= 2 && header[0] == 'M'.code.toByte() && header[1] == 'Z'.code.toByte()
                        }
                    }
                    if (!validMagic) {
                        throw IllegalStateException("En-tête d'installateur Windows invalide")
                    }

                    // The hash is verified only when the last check supplied one.
                    if (expectedSha256.isNotBlank()) {
                        val actualSha = computeSha256(partFile)
                        if (!actualSha.equals(expectedSha256, ignoreCase = true)) {
                            throw IllegalStateException("Empreinte SHA-256 non conforme")
                        }
                    }

                    if (targetFile.exists()) targetFile.delete()
                    // When rename fails, the file is copied over and the part file removed.
                    if (!partFile.renameTo(targetFile)) {
                        partFile.copyTo(targetFile, overwrite = true)
                        partFile.delete()
                    }
                    // Setting success and breaking skips the second attempt.
                    success = true
                    break
                } catch (e: Throwable) {
                    lastError = e
                    // Any failure in an attempt discards the part file; progress is reset to 0
                    // before the retry.
                    partFile.delete()
                    if (attempt < 2) {
                        _updateState.value = AppUpdateState.Downloading(versionName, 0)
                        delay(1000)
                    }
                }
            }

            if (!success) {
                // Rethrown to the outer catch, which turns it into an Error state.
                throw lastError ?: IllegalStateException("Erreur téléchargement")
            }

            // Published before the launch; launchInstaller may replace it with Error.
            _updateState.value = AppUpdateState.ReadyToInstall(versionName, targetFile)

            // Launch the installer on the main thread; the app then exits
            withContext(Dispatchers.Main) {
                // launchInstaller runs on Dispatchers.Main.
                launchInstaller(targetFile)
            }
        } catch (e: Throwable) {
            _updateState.value = AppUpdateState.Error("Échec du téléchargement de la mise à jour : ${e.localizedMessage ?: "Erreur"}")
        } finally {
            // Releases the flag after success, failure or cancellation, so later downloads can
            // start.
            isDownloading.set(false)
        }
    }

    /**
     * Re-checks existence and the 10,000,000-byte threshold on its own, as it is public and may be
     * called with any file; the name's extension chooses msiexec or direct execution.
     */
    fun launchInstaller(installerFile: File) {
        if (installerFile.exists() && installerFile.length() > 10_000_000L) {
            try {
                if (installerFile.name.endsWith(".msi", ignoreCase = true)) {
                    // Launch MSI installer via msiexec
                    ProcessBuilder("msiexec", "/i", installerFile.absolutePath).start()
                } else {
                    // Launch the EXE installer directly
                    ProcessBuilder(installerFile.absolutePath).start()
                }
                
                // Exit the app shortly after launching the setup program
                Thread {
                    // The 800 ms pause lets the started setup process get going before the process
                    // ends; the daemon thread does not keep the JVM alive on its own.
                    runCatching { Thread.sleep(800) }
                    // Ends the whole process with status 0, so code after launchInstaller may not
                    // get to run.
                    exitProcess(0)
                }.apply { isDaemon = true }.start()
            } catch (e: Throwable) {
                // A failed start leaves the app running with an Error state and skips the exit
                // thread.
                _updateState.value = AppUpdateState.Error("Impossible de lancer l'installateur Windows : ${e.localizedMessage ?: "Erreur"}")
            }
        } else {
            _updateState.value = AppUpdateState.Error("Installateur Windows de mise à jour introuvable ou invalide.")
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters.
     */
    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val bytes = input.read(buffer)
                if (bytes == -1) break
                digest.update(buffer, 0, bytes)
            }
        }
        // "%02x" turns each signed byte into two lowercase hex digits, e.g. -1 becomes "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
