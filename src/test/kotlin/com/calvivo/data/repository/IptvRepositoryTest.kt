/*
 * Drives AppContainer's IptvRepository against a MockWebServer that answers from the mutable
 * routes list. Each ProviderMode is covered: ERSATZ_TV discovery with external EPG merging,
 * M3U/XMLTV sync and its errors, XTREAM_CODES live, VOD and series, and STALKER_PORTAL deferred
 * links with per-portal sessions. System properties set before the container is built keep app
 * data in a temporary folder and limit discovery to loopback. Clearing the preferences store cache
 * gives each test an empty settings file. Outcomes are read from the repository's sync state flows
 * and from observeProgramsInWindow.
 */
package com.calvivo.data.repository

import android.content.Context
import com.calvivo.AppContainer
import com.calvivo.data.network.parser.ErsatzEpgMatcher
import com.calvivo.domain.model.ProviderMode
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.SourceType.ERSATZ_TV
import com.calvivo.domain.model.SourceType.MANUAL
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each provider mode synced from a MockWebServer on 127.0.0.1 through the container's repository. */
class IptvRepositoryTest {
    @TempDir
    lateinit var appData: File
    private val server = MockWebServer()
    private lateinit var container: AppContainer
    private val repo get() = container.iptvRepository
    private val store get() = container.settingsDataStore
    private val base get() = "http://127.0.0.1:${server.port}"
    /** Path or query fragment -> body; the first match answers, anything else gets a 404. */
    private var routes: List<Pair<String, String>> = emptyList()

    @BeforeEach
    fun start() {
        // These must be set before AppContainer is created; the discovery pair restricts host and
        // subnet scanning to 127.0.0.
        System.setProperty("calvivo.appDataDir", appData.path)
        System.setProperty("calvivo.discoveryHosts", "127.0.0.1")
        System.setProperty("calvivo.discoverySubnets", "127.0.0")
        (Class.forName("androidx.datastore.preferences.PreferencesDataStoreDelegateKt")
            .getDeclaredField("storesByName").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server.dispatcher = object : Dispatcher() {
            // Matches on a substring of the path plus query, and the first match wins, so route
            // order decides overlaps. For example, a request containing get_series_info also
            // contains action=get_series.
            override fun dispatch(request: RecordedRequest) = routes.firstOrNull { request.path!!.contains(it.first) }
                ?.let { MockResponse().setBody(it.second) } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        container = AppContainer(Context())
    }

    @AfterEach
    fun stop() = server.shutdown()

    /**
     * Formats an XMLTV timestamp with an explicit +0000 offset, shifted the given number of hours
     * from now.
     */
    private fun xmlTime(hours: Long) = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC)
        .format(Instant.now().plusSeconds(hours * 3600))

    /**
     * Each programme runs from one hour ago to one hour ahead, so it overlaps the current time
     * during sync.
     */
    private fun programme(channel: String, title: String) =
        """<programme channel="$channel" start="${xmlTime(-1)}" stop="${xmlTime(1)}"><title>$title</title></programme>"""

    /**
     * The window 0..Long.MAX_VALUE returns every stored programme of the source as (EPG channel
     * id, title) pairs.
     */
    private suspend fun programmes(source: SourceType) =
        repo.observeProgramsInWindow(source, 0, Long.MAX_VALUE).first().map { it.epgChannelId to it.title }

    /**
     * guide1 true writes guide 1, which the tests read back under ERSATZ_TV; false writes guide 2,
     * read under MANUAL. The credentials are fixed to u/p, which appear in the XTREAM stream URLs.
     */
    private suspend fun saveGuide(guide1: Boolean, mode: ProviderMode, auto: Boolean = false, port: Int = 8409, m3u: String = "",
                                  xml: String = "", xtream: String = "", portal: String = "", mac: String = "") =
        if (guide1) store.saveGuide1Config(mode, auto, "", port, m3u, xml, xtream, "u", "p", portal, mac)
        else store.saveGuide2Config(mode, auto, "", port, m3u, xml, xtream, "u", "p", portal, mac)

    @Test
    fun `ErsatzTV is found on its configured port, merges the mapped external EPG and resolves single-segment HLS`() = runBlocking {
        routes = listOf(
            "/iptv/channels.m3u" to "#EXTM3U\n#EXTINF:-1 tvg-id=\"e1\" tvg-chno=\"2\",Info\n$base/iptv/channel/1.m3u8\n" +
                "#EXTINF:-1 tvg-id=\"e2\" tvg-chno=\"1\",Sport\n$base/iptv/channel/2.m3u8\n",
            "/iptv/xmltv.xml" to "<?xml version=\"1.0\"?><!DOCTYPE tv SYSTEM \"xmltv.dtd\"><tv>" +
                programme("e1", "Journal &amp; météo") + programme("e2", "Ersatz sport") + "</tv>",
            "/ext.xml" to "<tv><channel id=\"ext.ca\"><display-name>Sport</display-name></channel>" +
                programme("ext.ca", "Hockey") + programme("other", "Other") + "</tv>",
            "/iptv/channel/1" to "#EXTM3U\n#EXTINF:3600.0,\n/hls-direct/seg.ts\n",
        )
        saveGuide(true, ProviderMode.ERSATZ_TV, auto = true, port = server.port)
        // Mapping e2 to ext.ca replaces e2's own "Ersatz sport" with the external "Hockey". The
        // unmapped "other" programme is not stored, and e1 keeps its own title with &amp; decoded.
        store.updateErsatzExternalEpgConfig("$base/ext.xml", mapOf("e2" to "ext.ca"))
        repo.syncErsatzTvSource()
        assertEquals(SyncState.Success(2, 2, "ErsatzTV 127.0.0.1:${server.port}"), repo.ersatzSyncState.value)
        val settings = store.settingsFlow.first()
        assertEquals("127.0.0.1" to server.port, settings.ersatzTvHost to settings.ersatzTvPort)
        assertEquals(listOf("e1" to "Journal & météo", "e2" to "Hockey"), programmes(ERSATZ_TV))

        val channels = repo.getChannelsBySource(ERSATZ_TV)
        // Channels are returned in number order: Sport (tvg-chno 1) before Info (tvg-chno 2).
        assertEquals(listOf("Sport", "Info"), channels.map { it.name })
        // Passing the saved mapping makes the matcher report ext.ca as a confirmed manual override
        // for the first channel.
        val suggestion = ErsatzEpgMatcher.matchChannels(channels, repo.fetchExternalXmlTvChannels("$base/ext.xml"), mapOf("e2" to "ext.ca"))[0]
        assertEquals(listOf("ext.ca", true, true), listOf(suggestion.matchedXmlChannel?.id, suggestion.confirmed, suggestion.isManualOverride))
        // Info's playlist at /iptv/channel/1 has a single relative segment, which is resolved
        // against the base URL. Sport's playlist has no route and answers 404, so its stream URL
        // comes back unchanged.
        assertEquals("$base/hls-direct/seg.ts", repo.resolvePlayableStreamUrl(channels[1]))
        assertEquals(channels[0].streamUrl, repo.resolvePlayableStreamUrl(channels[0]))
    }

    @Test
    fun `M3U and XMLTV sync keeps favourites, and blank URL, HTTP error and missing ErsatzTV give errors`() = runBlocking {
        routes = listOf(
            "/list.m3u" to "#EXTM3U\n#EXTINF:-1 tvg-id=\"a\",A\n$base/a.ts\n#EXTINF:-1 tvg-id=\"b\",B\n$base/b.ts\n",
            "/guide.xml" to "<tv>${programme("a", "News")}${programme("b", "Film")}</tv>",
        )
        saveGuide(false, ProviderMode.M3U_XMLTV, m3u = "$base/list.m3u", xml = "$base/guide.xml")
        repo.syncManualSource()
        assertEquals(SyncState.Success(2, 2, "M3U/XMLTV"), repo.manualSyncState.value)
        // B is made a favourite before the second sync; after that sync it is still a favourite
        // and A is not.
        repo.toggleFavorite(repo.getChannelsBySource(MANUAL).first { it.name == "B" })
        repo.syncManualSource()
        assertEquals(listOf("A" to false, "B" to true), repo.getChannelsBySource(MANUAL).map { it.name to it.isFavorite })
        assertEquals(listOf("a" to "News", "b" to "Film"), programmes(MANUAL))

        saveGuide(false, ProviderMode.M3U_XMLTV, m3u = "$base/missing.m3u")
        repo.syncManualSource()
        // An HTTP error puts the status and the failing URL into the message.
        assertEquals(SyncState.Error("Erreur (M3U/XMLTV) : HTTP 404 sur $base/missing.m3u"), repo.manualSyncState.value)
        saveGuide(false, ProviderMode.M3U_XMLTV)
        repo.syncManualSource()
        assertEquals(SyncState.Error("Aucune URL M3U configurée."), repo.manualSyncState.value)
        // By this point no MANUAL channels remain.
        assertEquals(0, repo.observeChannelCount(MANUAL).first())

        // Takes a port from a socket that is closed again at once, so nothing listens there.
        // Forced discovery then scans the 127.0.0 subnet and reports that port in the error.
        val closedPort = ServerSocket(0).use { it.localPort }
        saveGuide(false, ProviderMode.ERSATZ_TV, auto = true, port = closedPort)
        repo.syncManualSource(forceSubnetDiscovery = true)
        assertEquals(SyncState.Error("Aucun serveur ErsatzTV trouvé sur le port $closedPort (LAN)."), repo.manualSyncState.value)
    }

    @Test
    fun `Xtream sync stores live, VOD and series once each time, resolves a series, and refused credentials fail`() = runBlocking {
        val live = "get_live_streams" to """[{"stream_id":11,"name":"Info","epg_channel_id":"info.ca","category_id":"1","num":1}]"""
        val guide = "xmltv.php" to "<tv>${programme("info.ca", "Journal")}</tv>"
        // get_series_info is listed before action=get_series because a series-info request also
        // contains the shorter fragment.
        val others = listOf(
            "get_live_categories" to """[{"category_id":"1","category_name":"News"}]""",
            "get_vod_streams" to """[{"stream_id":21,"name":"Film","container_extension":"mkv"}]""",
            "get_series_info" to """{"episodes":{"2":[{"id":"6001"}],"1":[{"id":"5001","container_extension":"mkv"}]}}""",
            "action=get_series" to """[{"series_id":31,"name":"Saga","plot":"A story"}]""",
        )
        routes = listOf(live, guide) + others
        saveGuide(true, ProviderMode.XTREAM_CODES, xtream = "127.0.0.1:${server.port}/")
        repo.syncErsatzTvSource()
        assertEquals(SyncState.Success(3, 3, "Xtream API"), repo.ersatzSyncState.value)
        val channels = repo.getChannelsBySource(ERSATZ_TV)
        // Live streams use /live/u/p/<id>.ts, and VOD takes its container_extension, here mkv.
        assertEquals(listOf("$base/live/u/p/11.ts", "$base/movie/u/p/21.mkv"), channels.take(2).map { it.streamUrl })
        // Resolving the series fetches get_series_info and picks episode 5001 from season key "1",
        // even though key "2" comes first in the JSON.
        assertEquals("$base/series/u/p/5001.mkv", repo.resolvePlayableStreamUrl(channels[2]))

        routes = listOf(live) + others // xmltv.php now fails: the old guide stays, VOD/series entries are not doubled
        repo.syncErsatzTvSource()
        // The second count falls from 3 to 2, yet the programme list below still holds three
        // entries.
        assertEquals(SyncState.Success(3, 2, "Xtream API"), repo.ersatzSyncState.value)
        // VOD and series get their own guide ids, xtream_vod_21 and xtream_series_31, each stored
        // once after two syncs.
        assertEquals(listOf("info.ca", "xtream_series_31", "xtream_vod_21"), programmes(ERSATZ_TV).map { it.first })

        // A live-streams reply with auth 0 makes the whole sync end in the credentials error.
        routes = listOf("get_live_streams" to """{"user_info":{"auth":0}}""")
        repo.syncErsatzTvSource()
        assertEquals(SyncState.Error("Erreur (Xtream) : Identifiants Xtream Codes invalides ou réponse serveur incorrecte."),
            repo.ersatzSyncState.value)
    }

    @Test
    fun `Stalker sync stores deferred channels, create_link resolves them, the short EPG replaces the channel's guide and a second portal on the MAC keeps its own session`() = runBlocking {
        // The entries use Unix seconds, and each lasts 1800 s, so "Suite" starts where the first
        // entry ends.
        val now = System.currentTimeMillis() / 1000
        fun entry(title: String, from: Long) = """{"start_timestamp":${now + from},"stop_timestamp":${now + from + 1800},"name":"$title"}"""
        routes = listOf(
            "action=handshake" to """{"js":{"token":"T"}}""",
            "get_all_channels" to """{"js":{"data":[{"id":"7","number":1,"name":"Info","cmd":"ffmpeg $base/ch7.ts"}]}}""",
            "get_epg_info" to """{"js":{"data":{"7":[${entry("Bulk", 0)}]}}}""",
            "get_short_epg" to """{"js":[${entry("Sm91cm5hbA==", 0)},${entry("Suite", 1800)}]}""",
            "create_link" to """{"js":{"cmd":"ffmpeg $base/stream/1.ts"}}""",
        )
        saveGuide(false, ProviderMode.STALKER_PORTAL, portal = "$base/server/load.php", mac = "00:1a:79:00:00:01")
        repo.syncManualSource()
        // The MAC is saved in lowercase but appears uppercased in the success label.
        assertEquals(SyncState.Success(1, 1, "Stalker MAG (00:1A:79:00:00:01)"), repo.manualSyncState.value)
        val channel = repo.getChannelsBySource(MANUAL).single()
        assertTrue(channel.streamUrl.startsWith("stalker-cmd://itv?"), channel.streamUrl)
        assertEquals("$base/stream/1.ts", repo.resolvePlayableStreamUrl(channel))
        repo.fetchStalkerShortEpgIfNeeded(channel)
        // After the short EPG fetch, only its two entries remain for channel 7; the bulk "Bulk"
        // entry is gone.
        assertEquals(listOf("7" to "Journal", "7" to "Suite"), programmes(MANUAL))

        // Guide 1 now uses another portal path with the same MAC, so two sessions exist for one
        // MAC.
        saveGuide(true, ProviderMode.STALKER_PORTAL, portal = "$base/other/load.php", mac = "00:1a:79:00:00:01")
        repo.syncErsatzTvSource()
        // Prepended so this portal's create_link matches before the generic one. clearSessions
        // then forces a new handshake on each portal, and each channel resolves through its own
        // portal.
        routes = listOf("/other/load.php?type=itv&action=create_link" to """{"js":{"cmd":"ffmpeg $base/stream/2.ts"}}""") + routes
        repo.stalkerPortalClient.clearSessions()
        assertEquals("$base/stream/1.ts", repo.resolvePlayableStreamUrl(channel))
        assertEquals("$base/stream/2.ts", repo.resolvePlayableStreamUrl(repo.getChannelsBySource(ERSATZ_TV).single()))
    }
}
