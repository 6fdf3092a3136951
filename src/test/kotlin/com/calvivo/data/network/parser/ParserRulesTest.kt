/*
 * Pins down M3uParser and XmlTvParser rules with inline inputs. For M3U, it checks how ids,
 * numbers, names, groups and user agents fall back when attributes are absent or malformed. For
 * XMLTV, it checks which programmes and channels come out under gzip input, UTC offsets, remapping
 * and exclusion. The expected channel ids are rebuilt from a SHA-256 of each stream URL.
 */
package com.calvivo.data.network.parser

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType.MANUAL
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ParserRulesTest {
    /**
     * Lowercase hex SHA-256 of the URL bytes; the expected ids take a prefix of 6 or 12 characters
     * from it.
     */
    private fun sha(url: String) = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `M3U names, ids, numbers, groups and user agents follow their fallbacks`() {
        val playlist = """
            #EXTM3U
            #EXTINF:-1 tvg-id="fr1" tvg-chno="5" tvg-logo="http://127.0.0.1/1.png" group-title="News",France 1
            #EXTVLCOPT:http-user-agent=VLC/3.0
            http://127.0.0.1/a.ts
            #EXTINF:-1 channel-id="c2" channel-number="x" tvg-name="Named",
            http://127.0.0.1/b.m3u8
            http://127.0.0.1/orphan.ts
            #EXTINF:-1 TVG-ID=unquoted,
            http://127.0.0.1/c.ts
        """.trimIndent()
        // Only three channels are expected, so the orphan URL without #EXTINF is skipped. An id
        // from tvg-id or channel-id gets a 6-character hash suffix. The unquoted, uppercase TVG-ID
        // is not read, so that entry gets a ch_ id with a 12-character suffix and the positional
        // name "Canal 3". channel-number "x" is not numeric, so the entry takes its position 2. An
        // empty title falls back to tvg-name, and a missing group becomes "Général".
        val channels = M3uParser().parse(playlist.byteInputStream(), MANUAL)
        assertEquals(
            listOf(
                listOf("fr1_" + sha("http://127.0.0.1/a.ts").take(6), "fr1", 5, "France 1", "http://127.0.0.1/1.png", "News", "VLC/3.0"),
                listOf("c2_" + sha("http://127.0.0.1/b.m3u8").take(6), "c2", 2, "Named", null, "Général", null),
                listOf("ch_" + sha("http://127.0.0.1/c.ts").take(12), "Canal 3", 3, "Canal 3", null, "Général", null),
            ),
            channels.map { listOf(it.channelId, it.epgChannelId, it.channelNumber, it.name, it.logoUrl, it.groupTitle, it.userAgent) },
        )
    }

    @Test
    fun `XMLTV is read plain or gzipped, with offsets, validity rules, remapping and channel merging`() = runBlocking {
        // An XMLTV-style yyyyMMddHHmmss timestamp one hour ahead, made by removing -, : and T from
        // the ISO instant, so T2 is still running when parsed.
        val stop = Instant.now().plusSeconds(3600).toString().replace(Regex("[-:T]"), "").take(14)
        val xml = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <channel id="a"><display-name>Zed</display-name></channel>
            <channel id="b"><display-name>Beta</display-name><icon src="http://127.0.0.1/b.png"/></channel>
            <channel id="a"><display-name>Alpha</display-name></channel>
            <programme channel="a" start="20300101120000 +0200" stop="20300101130000 +0200"><title>T1</title>
              <sub-title>S</sub-title><desc>D</desc><category>C</category><category>C2</category><icon src="http://127.0.0.1/i.png"/></programme>
            <programme channel="b" start="20000101120000" stop="$stop"><title>T2</title></programme>
            <programme channel="a" start="20300101120000" stop="20300101130000"></programme>
            <programme channel="a" start="20300101130000" stop="20300101120000"><title>Reversed</title></programme>
            <programme channel="a" start="20000101120000" stop="20000101130000"><title>Stale</title></programme>
            </tv>"""
        // The same document gzipped, so the parser has to recognise compressed input by itself.
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml.toByteArray()) } }.toByteArray()
        val parser = XmlTvParser()
        val rows = mutableListOf<EpgProgramEntity>()
        // Remapping a to 1 and 2 yields T1 once per target id. Its +0200 offset turns 12:00 local
        // into 10:00Z, and subtitle, description, first category and icon are all carried over.
        parser.parseStreaming(gz.inputStream(), MANUAL, batchSize = 1, channelIdRemap = mapOf("a" to listOf("1", "2"))) { rows += it }
        assertEquals(
            listOf(listOf("1", "T1", "S", "D", "C", "http://127.0.0.1/i.png", Instant.parse("2030-01-01T10:00:00Z").toEpochMilli()), "2"),
            listOf(rows[0].run { listOf(epgChannelId, title, subtitle, description, category, iconUrl, startTimeEpochMillis) }, rows[1].epgChannelId),
        )
        rows.clear()
        // With a excluded, only b's T2 remains. Its start in 2000 is kept because its stop lies an
        // hour ahead, and a start without an offset is read as UTC.
        parser.parseStreaming(xml.byteInputStream(), MANUAL, excludeChannelIds = setOf("a")) { rows += it }
        assertEquals(listOf("b" to Instant.parse("2000-01-01T12:00:00Z").toEpochMilli()), rows.map { it.epgChannelId to it.startTimeEpochMillis })
        // The two a entries merge into one, with display names in document order; b keeps its
        // icon. The asserted list order puts b before a.
        assertEquals(
            listOf(XmlTvChannelInfo("b", listOf("Beta"), "http://127.0.0.1/b.png"), XmlTvChannelInfo("a", listOf("Zed", "Alpha"))),
            parser.parseChannelsStreaming(gz.inputStream()),
        )
    }
}
