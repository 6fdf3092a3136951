/*
 * Checks SettingsDataStore against a preferences file kept in a per-test temporary folder. The
 * tests cover values that persist across store instances, a default MAC that is generated once,
 * bounds on SRT latency, and a revoke that clears only pushed guides. Each store comes from
 * freshStore, so every read goes back to the file instead of reusing an open instance.
 */
package com.calvivo.data.local.datastore

import android.content.Context
import com.calvivo.domain.model.ProviderMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsDataStoreTest {
    @TempDir
    lateinit var appData: File

    @BeforeEach
    fun useTempAppData() {
        // Set before any store is built; the settings.preferences.json check in the first test
        // shows the file lands under this folder.
        System.setProperty("calvivo.appDataDir", appData.path)
    }

    /** A store as after a restart: the delegate's per-process cache is emptied, so the file is read anew. */
    private fun freshStore(): SettingsDataStore {
        // Uses reflection to reach the preferences delegate's static storesByName map. Clearing it
        // drops every cached store, so the next SettingsDataStore opens the file again, as after a
        // restart.
        val cache = Class.forName("androidx.datastore.preferences.PreferencesDataStoreDelegateKt")
            .getDeclaredField("storesByName").apply { isAccessible = true }.get(null) as MutableMap<*, *>
        cache.clear()
        return SettingsDataStore(Context())
    }

    private suspend fun save2(store: SettingsDataStore, m3u: String, mac: String = "") =
        store.saveGuide2Config(ProviderMode.M3U_XMLTV, true, "", 8409, m3u, "", "", "", "", "", mac)

    @Test
    fun `values written come back from a new store on the same file`() = runBlocking {
        val store = freshStore()
        store.updateAppLanguage("en")
        store.setAutoPlayLastChannel(true)
        // The host " tuner " is read back as "tuner", so surrounding spaces are trimmed before it
        // is stored or exposed.
        store.updateErsatzTvHost(" tuner ", 9000)
        store.recordManualSync(42L)
        val s = freshStore().settingsFlow.first()
        assertEquals(listOf("en", true, "tuner", 9000, 42L),
            listOf(s.appLanguage, s.autoPlayLastChannel, s.ersatzTvHost, s.ersatzTvPort, s.manualLastSyncEpochMillis))
        assertTrue(File(appData, "settings.preferences.json").isFile)
    }

    @Test
    fun `the default Stalker MAC is made once, kept, and replaces a legacy placeholder`() = runBlocking {
        // With nothing saved yet, the first read already yields a MAC: the 00:1A:79 prefix
        // followed by three uppercase hex octets.
        val mac = freshStore().settingsFlow.first().guide2StalkerMacAddress
        assertTrue(mac.matches(Regex("00:1A:79(:[0-9A-F]{2}){3}")), mac)
        val store = freshStore()
        assertEquals(mac, store.settingsFlow.first().guide2StalkerMacAddress)
        // Saving guide 2 with this lowercase value still reads back the generated MAC, so the
        // value is treated as a placeholder and not as a user choice.
        save2(store, "", mac = "00:1a:79:00:00:00")
        assertEquals(mac, store.settingsFlow.first().guide2StalkerMacAddress)
    }

    @Test
    fun `SRT latency is clamped`() = runBlocking {
        val store = freshStore()
        // 20 comes back as 50 and 9000 comes back as 5000, so the stored latency stays within
        // 50..5000 ms.
        store.updateSrtLatency(20)
        assertEquals(50, store.settingsFlow.first().srtLatencyMs)
        store.updateSrtLatency(9000)
        assertEquals(5000, store.settingsFlow.first().srtLatencyMs)
    }

    @Test
    fun `revoking pushed guides leaves hand-entered sources alone`() = runBlocking {
        val store = freshStore()
        save2(store, "http://127.0.0.1/list.m3u")
        val pushed = JSONObject(mapOf("guide1_provider_mode" to "XTREAM_CODES", "guide1_xtream_server_url" to "http://127.0.0.1:81"))
        // The pushed JSON sets only guide1 keys, and its URL is stored as given. The returned
        // policy is asserted as (true, true, false, false).
        val applied = store.applyRemoteDeviceConfig(pushed, null, true, null, null)
        assertEquals(PushedConfigSyncPolicy(true, true, false, false), applied)
        assertEquals("http://127.0.0.1:81", store.settingsFlow.first().guide1XtreamServerUrl)
        // Guide 1 falls back to ERSATZ_TV with an empty URL and its pushed flag cleared. Guide 2
        // keeps its hand-saved M3U config, and guide2Changed is false.
        val revoked = store.revokeAllPushedConfigs()
        assertTrue(revoked.guide1Changed)
        assertFalse(revoked.guide2Changed)
        val s = store.settingsFlow.first()
        assertEquals(listOf(ProviderMode.ERSATZ_TV, "", false), listOf(s.guide1ProviderMode, s.guide1XtreamServerUrl, s.guide1PushedByLicense))
        assertEquals(listOf(ProviderMode.M3U_XMLTV, "http://127.0.0.1/list.m3u"), listOf(s.guide2ProviderMode, s.manualM3uUrl))
    }
}
