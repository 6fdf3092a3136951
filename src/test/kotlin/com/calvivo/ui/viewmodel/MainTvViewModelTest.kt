package com.calvivo.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.calvivo.AppContainer
import com.calvivo.data.repository.SyncState
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType.MANUAL
import com.calvivo.ui.i18n.AppLanguage
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The view model on a real AppContainer; sources on a local peer, the licence server a closed local port. */
class MainTvViewModelTest {
    @TempDir
    lateinit var appData: File
    private val server = MockWebServer()
    private var routes = mapOf<String, String>()
    private val base get() = "http://127.0.0.1:${server.port}"
    private lateinit var container: AppContainer
    private lateinit var vm: MainTvViewModel

    @BeforeEach
    fun start() {
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("calvivo.appDataDir", appData.path)
        System.setProperty("calvivo.licenseServers", "http://127.0.0.1:$closedPort")
        System.setProperty("calvivo.updateBaseUrl", "http://127.0.0.1:$closedPort")
        System.setProperty("calvivo.discoveryHosts", "127.0.0.1")
        System.setProperty("calvivo.discoverySubnets", "127.0.0")
        (Class.forName("androidx.datastore.preferences.PreferencesDataStoreDelegateKt")
            .getDeclaredField("storesByName").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        container = AppContainer(Context())
    }

    @AfterEach
    fun stop() {
        vm.viewModelScope.cancel()
        server.shutdown()
    }

    private fun xmlTime(minutes: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC)
        .format(Instant.now().plusSeconds(minutes * 60))

    private fun m3u(vararg channels: Pair<String, String>) = "#EXTM3U\n" + channels.joinToString("") { (name, group) ->
        "#EXTINF:-1 tvg-id=\"${name.lowercase()}\" group-title=\"$group\",$name\n$base/${name.hashCode()}.ts\n"
    }

    private fun syncGuide2(list: String) {
        routes = routes + ("/list.m3u" to list)
        vm.saveGuide2Config(ProviderMode.M3U_XMLTV, false, "", 8409, "$base/list.m3u", "$base/guide.xml", "", "", "", "", "")
    }

    private fun <T> StateFlow<T>.await(check: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(check) } }

    private fun awaitNames(vararg names: String) = vm.manualGuideState.await { s -> s.channelsWithEpg.map { it.channel.name } == names.toList() }

    @Test
    fun `a synced guide holds its groups and counts, now and next, accent-free search, favourites and the demo cap`() {
        vm = MainTvViewModel(container)
        routes = mapOf("/guide.xml" to "<tv><programme channel=\"météo\" start=\"${xmlTime(-10)}\" stop=\"${xmlTime(20)}\">" +
            "<title>Now</title></programme><programme channel=\"météo\" start=\"${xmlTime(20)}\" stop=\"${xmlTime(50)}\">" +
            "<title>Next</title></programme></tv>")
        syncGuide2(m3u("Météo" to "Info", "News" to "Info", "Sport 1" to "Sports", "Sport 2" to "Sports", "Club" to "Films"))
        var state = vm.manualGuideState.await { it.syncState is SyncState.Success && it.channelsWithEpg.any { c -> c.currentProgram != null } }
        assertEquals(listOf("ALL", "Films", "Info", "Sports"), state.groups)
        assertEquals(mapOf("ALL" to 5, "Films" to 1, "Info" to 2, "Sports" to 2), state.groupChannelCounts)
        assertEquals(listOf(4, 1, 0), listOf(state.liveCount, state.vodCount, state.seriesCount))
        // Demo mode (no licence): one page of two channels out of five.
        assertEquals(listOf(true, 5, 2, 1), listOf(state.isDemoMode, state.totalFilteredChannelsCount, state.channelsWithEpg.size, state.totalPages))
        val meteo = state.channelsWithEpg.single { it.channel.name == "Météo" }
        assertEquals(listOf("Now", "Next"), listOf(meteo.currentProgram?.title, meteo.nextProgram?.title))

        vm.selectCategoryFilter(MANUAL, ContentCategoryFilter.VOD)
        awaitNames("Club")
        vm.selectCategoryFilter(MANUAL, ContentCategoryFilter.ALL)
        vm.updateSearchQuery(MANUAL, "  METEO ")
        awaitNames("Météo")
        // Nothing matches inside the chosen group, so the whole section is searched.
        vm.selectGroup(MANUAL, "Sports")
        state = vm.manualGuideState.await { it.selectedGroup == "Sports" }
        assertEquals(listOf("Météo"), state.channelsWithEpg.map { it.channel.name })
        vm.updateSearchQuery(MANUAL, "")

        vm.toggleFavorite(state.channelsWithEpg.single().channel)
        state = vm.manualGuideState.await { "FAV" in it.groups }
        assertEquals(1, state.groupChannelCounts["FAV"])
        vm.selectGroup(MANUAL, "FAV")
        assertEquals(listOf("Météo"), vm.manualGuideState.await { it.selectedGroup == "FAV" }.channelsWithEpg.map { it.channel.name })
    }

    @Test
    fun `zapping wraps within the demo cap and the language setter persists`() {
        vm = MainTvViewModel(container)
        syncGuide2(m3u("A" to "G", "B" to "G", "C" to "G"))
        val channels = vm.manualGuideState.await { it.totalFilteredChannelsCount == 3 }.channelsWithEpg.map { it.channel }
        vm.playChannel(channels[0])
        val zapped = (1..3).map { vm.zapRelative(1); vm.playingChannel.value?.name } + run { vm.zapRelative(-1); vm.playingChannel.value?.name }
        assertEquals(listOf("B", "A", "B", "A"), zapped)

        vm.setAppLanguage(AppLanguage.EN)
        assertEquals("en", runBlocking { withTimeout(10_000) { container.settingsDataStore.settingsFlow.first { it.appLanguage == "en" } }.appLanguage })
        runBlocking { withTimeout(10_000) { while (container.settingsDataStore.settingsFlow.first().lastPlayedChannelId != channels[0].channelId) delay(50) } }
    }

    @Test
    fun `a licence verified offline pages by 100 until 72 hours have passed, then falls back to the demo cap`() {
        suspend fun storeLicence(verifiedAt: Long) = container.settingsDataStore.updateLicenseState(
            "http://127.0.0.1", "SERIAL", true, false, "Client", 1, 1, "", "", "", "", verifiedAt)
        runBlocking { storeLicence(System.currentTimeMillis()) }
        vm = MainTvViewModel(container)
        syncGuide2(m3u(*Array(250) { "Ch%03d".format(it) to "G" }))
        var state = vm.manualGuideState.await { it.totalFilteredChannelsCount == 250 && !it.isDemoMode }
        assertEquals(listOf(3, 100), listOf(state.totalPages, state.channelsWithEpg.size))
        vm.selectPage(MANUAL, 9)
        state = vm.manualGuideState.await { it.currentPage == 3 }
        assertEquals(listOf("Ch200", "Ch249"), listOf(state.channelsWithEpg.first().channel.name, state.channelsWithEpg.last().channel.name))

        runBlocking { storeLicence(System.currentTimeMillis() - 73 * 3_600_000L) }
        state = vm.manualGuideState.await { it.isDemoMode }
        assertEquals(listOf(1, 2), listOf(state.totalPages, state.channelsWithEpg.size))
    }

    @Test
    fun `the EPG fix dialog analyses a local XMLTV, confirms rows and saves the mappings`() {
        vm = MainTvViewModel(container)
        routes = mapOf(
            "/list.m3u" to m3u("Sport" to "G", "Info" to "G"),
            "/epg.xml" to "<tv><channel id=\"sport.ca\"><display-name>Sport</display-name></channel>" +
                "<channel id=\"news.ca\"><display-name>Nouvelles</display-name></channel></tv>",
        )
        vm.saveGuide1Config(ProviderMode.M3U_XMLTV, false, "", 8409, "$base/list.m3u", "", "", "", "", "", "")
        vm.ersatzGuideState.await { it.totalAvailableChannelsCount == 2 }
        vm.updateErsatzEpgFixUrl("$base/epg.xml")
        vm.analyzeExternalXmlTv()
        var fix = vm.ersatzEpgFixState.await { !it.isLoading && it.rows.isNotEmpty() }
        assertEquals("2 chaînes XML chargées • 1 / 2 correspondances trouvées", fix.statusMessage)
        val info = fix.rows.single { it.ersatzChannel.name == "Info" }
        vm.selectErsatzEpgRowChannel(info.ersatzChannel.channelId, fix.xmlChannels.single { it.id == "news.ca" })
        vm.clearAllErsatzEpgConfirmations()
        vm.confirmAllMatchedErsatzEpg()
        vm.toggleErsatzEpgRowConfirmed(fix.rows.single { it.ersatzChannel.name == "Sport" }.ersatzChannel.channelId)
        fix = vm.ersatzEpgFixState.value
        assertEquals(listOf(true, false), fix.rows.sortedBy { it.ersatzChannel.name }.map { it.confirmed })
        vm.saveAndSyncErsatzExternalEpg()
        val saved = runBlocking { withTimeout(10_000) { container.settingsDataStore.settingsFlow.first { it.parsedErsatzExternalEpgMappings().isNotEmpty() } } }
        assertEquals("$base/epg.xml" to mapOf("info" to "news.ca"), saved.ersatzExternalEpgUrl to saved.parsedErsatzExternalEpgMappings())
    }
}
