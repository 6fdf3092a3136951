/*
 * Exercises AppContainer's LicenseRepository against a loopback MockWebServer. Activate and verify
 * answer with activateReply, and deactivate answers with a fixed message. The
 * calvivo.licenseServers property points the repository at that server. The tests check the stored
 * settings and action state after a refusal, a deactivation and an unreachable server, as well as
 * the JSON sent on activation.
 */
package com.calvivo.data.repository

import android.content.Context
import com.calvivo.AppContainer
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Against a licence stand-in on 127.0.0.1 that refuses every serial. */
class LicenseRepositoryTest {
    @TempDir
    lateinit var appData: File
    private val refused = "Numéro de série refusé — version Démo (2 canaux)."
    /**
     * A var so a test can change the reply between calls; it starts as a refusal carrying the demo
     * message.
     */
    private var activateReply = JSONObject().put("valid", false).put("message", refused).toString()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/v1/license/activate", "/api/v1/license/verify" -> MockResponse().setBody(activateReply)
                "/api/v1/license/deactivate" -> MockResponse().setBody("""{"message": "Poste libéré."}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
    }
    private lateinit var container: AppContainer
    private val repo get() = container.licenseRepository
    private suspend fun settings() = container.settingsDataStore.settingsFlow.first()

    @BeforeEach
    fun startPeer() {
        System.setProperty("calvivo.appDataDir", appData.path)
        (Class.forName("androidx.datastore.preferences.PreferencesDataStoreDelegateKt")
            .getDeclaredField("storesByName").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Port 0 picks a free port on 127.0.0.1. The server starts before the property is set
        // because that URL needs server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("calvivo.licenseServers", "http://127.0.0.1:${server.port}")
        container = AppContainer(Context())
    }

    @AfterEach
    fun stopPeer() {
        server.shutdown()
        // Cleared so later tests in the same JVM do not inherit this server URL.
        System.clearProperty("calvivo.licenseServers")
    }

    @Test
    fun `a refused activation stores demo and reports why`() = runBlocking {
        // The serial " abc-123 " is trimmed and uppercased before it is stored and sent. The
        // server's message becomes both the stored status and the Error text.
        repo.activateSerialNumber(" abc-123 ")
        assertEquals(LicenseActionState.Error(refused), repo.actionState.value)
        val s = settings()
        assertEquals(listOf("ABC-123", false, refused), listOf(s.licenseSerialNumber, s.isLicenseActive, s.licenseStatusMessage))
        // takeRequest returns the earliest recorded request, the activation, whose body carries
        // serial_number and device_id.
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(listOf("ABC-123", repo.deviceId), listOf(body.getString("serial_number"), body.getString("device_id")))
        // A 2xx answer without valid=true and without a message is a refusal too
        activateReply = "{}"
        repo.activateSerialNumber("abc-123")
        // The fallback text includes the HTTP status, 200 here.
        assertEquals(LicenseActionState.Error("Activation refusée (Code 200)"), repo.actionState.value)
        assertEquals(false, settings().isLicenseActive)
    }

    @Test
    fun `deactivating this PC tells the server and resets to demo`() = runBlocking {
        repo.activateSerialNumber("ABC-123")
        // Runs after a refused activation, yet it still reports Success and empties the stored
        // serial.
        repo.deactivateCurrentDevice()
        assertTrue(repo.actionState.value is LicenseActionState.Success)
        val s = settings()
        assertEquals(listOf("", false), listOf(s.licenseSerialNumber, s.isLicenseActive))
        // Consumes the activation request, so the next takeRequest is the deactivate call.
        server.takeRequest()
        assertEquals("/api/v1/license/deactivate", server.takeRequest().path)
    }

    @Test
    fun `a check against an unreachable server keeps demo and says so`() = runBlocking {
        repo.activateSerialNumber("ABC-123")
        // Shutting the server down makes the verify fail to connect. The serial and the earlier
        // refusal message stay stored, and the license stays inactive.
        server.shutdown()
        repo.verifyLicenseWithServer()
        val state = repo.actionState.value
        assertTrue(state is LicenseActionState.Error && state.errorMessage.startsWith("Serveur de licences injoignable"), state.toString())
        val s = settings()
        assertEquals(listOf("ABC-123", false, refused), listOf(s.licenseSerialNumber, s.isLicenseActive, s.licenseStatusMessage))
    }
}
