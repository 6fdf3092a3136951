/*
 * Tests AppUpdateManager against a MockWebServer on loopback. Before each test, system properties
 * point the app-data directory at a JUnit temp dir and the update base URL at that server. The
 * manager then reads version.json from the server and publishes the outcome in its updateState
 * flow, which the tests compare. The download test serves a file whose size or hash disagrees with
 * version.json and expects an Error state with nothing left in the updates folder.
 */
package com.calvivo.data.update

import android.content.Context
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppUpdateManagerTest {
    @TempDir
    lateinit var appData: File
    /**
     * JUnit 5 makes a new test instance per method by default, so each test gets its own server.
     */
    private val server = MockWebServer()
    /**
     * Reads the port on each call, so it is only meaningful after start() has bound the server.
     */
    private val base get() = "http://127.0.0.1:${server.port}"

    @BeforeEach
    fun startPeer() {
        System.setProperty("calvivo.appDataDir", appData.path)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Must follow start(), since base reads server.port.
        System.setProperty("calvivo.updateBaseUrl", base)
    }

    @AfterEach
    fun stopPeer() {
        server.shutdown()
        System.clearProperty("calvivo.updateBaseUrl")
    }

    /**
     * download_url is relative: the check test expects it resolved against base. A size of 0 and
     * an empty sha are the defaults for checks that never download.
     */
    private fun versionJson(code: Int, size: Long = 0L, sha: String = "") = MockResponse().setBody(
        JSONObject().put("version_code", code).put("version_name", "1.8.0").put("release_notes", "Notes")
            .put("download_url", "/downloads/windows/CalviVo-PC-Setup-1.8.0.exe").put("file_size", size)
            .put("sha256", sha).toString()
    )

    @Test
    fun `the check reports up to date or the newer version from version json`() = runBlocking {
        val manager = AppUpdateManager(Context(), OkHttpClient())
        server.enqueue(versionJson(34))
        manager.checkForUpdate()
        // The same code as the installed build gives UpToDate with the installed name and code; 35
        // below is newer and gives UpdateAvailable.
        assertEquals(AppUpdateState.UpToDate("1.7.9", 34), manager.updateState.value)
        server.enqueue(versionJson(35, 123L))
        manager.checkForUpdate()
        val url = "$base/downloads/windows/CalviVo-PC-Setup-1.8.0.exe"
        assertEquals(AppUpdateState.UpdateAvailable(35, "1.8.0", url, "Notes", 123L), manager.updateState.value)
        // takeRequest returns the earliest recorded request, the first check, whose path carries a
        // t= query after version.json.
        assertTrue(server.takeRequest().path!!.startsWith("/downloads/windows/version.json?t="))
    }

    @Test
    fun `a download of the wrong size or with the wrong hash is rejected`() = runBlocking {
        // A buffer of 10,000,001 bytes whose first two bytes are M and Z, with the rest zero.
        val file = ByteArray(10_000_001).also { it[0] = 'M'.code.toByte(); it[1] = 'Z'.code.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        // Case one declares a size one byte too large with the true hash and expects "Taille
        // attendue" in the error. Case two declares the true size with a hash that doesn't match
        // and expects "SHA-256".
        for ((size, hash, why) in listOf(Triple(file.size + 1L, sha, "Taille attendue"), Triple(file.size.toLong(), "0".repeat(64), "SHA-256"))) {
            val manager = AppUpdateManager(Context(), OkHttpClient())
            server.enqueue(versionJson(35, size, hash))
            manager.checkForUpdate()
            // Two file responses are queued, so up to two download requests are answered.
            repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(file))) }
            manager.downloadAndInstallUpdate((manager.updateState.value as AppUpdateState.UpdateAvailable).downloadUrl, "1.8.0")
            val state = manager.updateState.value
            assertTrue(state is AppUpdateState.Error && why in state.errorMessage, state.toString())
            // The updates folder must exist (list() would return null otherwise) and hold no
            // rejected file.
            assertEquals(emptyList<String>(), File(appData, "updates").list()!!.toList())
        }
    }
}
