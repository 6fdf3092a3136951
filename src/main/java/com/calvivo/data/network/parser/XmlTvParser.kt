/*
 * Reads XMLTV guide data from a raw stream, plain or gzip-compressed, with an Android pull parser,
 * and turns it into channel metadata or programme rows. Both public parsers wrap the stream in a
 * buffer, peek at its first bytes to choose gzip decoding, then run a small state machine over
 * pull events. START_TAG opens a block and records which child tag is current, TEXT fills the
 * field for that tag, and END_TAG merges or emits the finished block. Programme times go through
 * parseXmlTvTimestamp, where 0 means unparseable, and neither parser closes the caller's stream.
 */
package com.calvivo.data.network.parser

import android.util.Xml
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream

class XmlTvParser {

    // Reusable formatters shared by all timestamp parses
    private val xmlTvWithOffsetFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")
    /**
     * Used only when no offset follows the 14 date digits; its result is read as UTC by the
     * caller.
     */
    private val xmlTvNoOffsetFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    // ── Channel metadata streaming parser ────────────────────────────────────

    /**
     * Streams [rawInputStream] and extracts all `<channel>` metadata blocks.
     * Stops at the first `<programme>` tag once channel metadata has been found,
     * to avoid parsing programme content.
     * Handles both plain XML and gzip-compressed streams transparently.
     * The caller must close [rawInputStream] after this function returns.
     */
    fun parseChannelsStreaming(rawInputStream: InputStream): List<XmlTvChannelInfo> {
        // Buffering is required so isGzipStream can mark and reset; a raw stream may not support
        // mark.
        val buffered = BufferedInputStream(rawInputStream)
        // The gzip check must run on the buffered stream before decoding so the peeked header
        // bytes are still there for GZIPInputStream.
        val stream = if (isGzipStream(buffered)) GZIPInputStream(buffered) else buffered

        // Namespace processing is off, so tag names arrive as written and are matched only after
        // lowercasing.
        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(stream, null)
        }

        // Keyed by channel id so repeated blocks with the same id merge into one entry.
        val channelMap = LinkedHashMap<String, XmlTvChannelInfo>()
        var event = parser.eventType
        var inChannel = false
        // The following fields hold only the channel block currently open, and they are reset at
        // each channel start tag.
        var currentId = ""
        val currentDisplayNames = mutableListOf<String>()
        var currentIconUrl: String? = null
        // Name of the open child element whose text is awaited, or null between children.
        var currentTag: String? = null

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tagName = parser.name?.lowercase() ?: ""
                    // The early stop needs at least one channel, so a file whose first channel
                    // comes after programmes is still read past them; programme tags only set
                    // state while inChannel is false, so they add nothing.
                    if (tagName == "programme" && channelMap.isNotEmpty()) {
                        // Good enough — we have channel metadata; stop before programme content
                        break
                    }
                    when (tagName) {
                        "channel" -> {
                            inChannel = true
                            // A missing or blank id becomes empty, and the END_TAG branch then
                            // discards the whole block.
                            currentId = parser.getAttributeValue(null, "id")?.trim() ?: ""
                            currentDisplayNames.clear()
                            currentIconUrl = null
                            currentTag = null
                        }
                        else -> if (inChannel) {
                            // Any child tag inside a channel becomes current, but only
                            // display-name text is kept.
                            currentTag = tagName
                            if (tagName == "icon") {
                                // Icons carry their URL in an attribute, not in text, so it is
                                // read at the start tag. A later icon in the same block overwrites
                                // an earlier one.
                                currentIconUrl = parser.getAttributeValue(null, "src")?.trim()
                            }
                        }
                    }
                }
                XmlPullParser.TEXT -> {
                    if (inChannel && currentTag == "display-name") {
                        val text = parser.text?.trim() ?: ""
                        // Blank text and repeated names within one block are dropped, while the
                        // order of first appearance is kept.
                        if (text.isNotEmpty() && text !in currentDisplayNames) {
                            currentDisplayNames.add(text)
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tagName = parser.name?.lowercase() ?: ""
                    when (tagName) {
                        "channel" -> {
                            // Blocks with an empty id are dropped, but the channel state is still
                            // closed below.
                            if (currentId.isNotEmpty()) {
                                val existing = channelMap[currentId]
                                if (existing == null) {
                                    channelMap[currentId] = XmlTvChannelInfo(
                                        id = currentId,
                                        displayNames = currentDisplayNames.toList().ifEmpty { listOf(currentId) },
                                        iconUrl = currentIconUrl
                                    )
                                } else {
                                    // Merge duplicate channel entries (same ID appears multiple times)
                                    channelMap[currentId] = existing.copy(
                                        displayNames = (existing.displayNames + currentDisplayNames).distinct(),
                                        iconUrl = existing.iconUrl ?: currentIconUrl
                                    )
                                }
                            }
                            // Closing the channel keeps later TEXT events from being credited to
                            // it.
                            inChannel = false
                            currentTag = null
                        }
                        else -> if (inChannel) currentTag = null
                    }
                }
            }
            event = parser.next()
        }

        // Sorting is case-insensitive on primaryName, so insertion order from the map is not kept.
        return channelMap.values.sortedBy { it.primaryName.lowercase() }
    }


    // ── Streaming parser with channel-ID remapping ───────────────────────────

    /**
     * Streams [rawInputStream] and emits parsed [EpgProgramEntity] objects
     * in batches of [batchSize], via the [onBatchReady] suspend callback.
     *
     * When [channelIdRemap] is non-null, each programme's channel ID from the
     * XMLTV file is looked up in the map and replaced with the corresponding
     * app stream IDs. A programme can map to multiple app channels (e.g. one
     * XMLTV "cnn.us" → app stream IDs "101" and "202"). If a channel ID is
     * absent from the map, the programme is skipped.
     *
     * [excludeChannelIds] is a fallback for when no remap map is provided; any
     * programme whose channel ID is in this set is silently dropped.
     *
     * Handles both plain XML and gzip-compressed streams transparently via
     * magic-byte detection. Programmes that ended more than [maxPastHours] hours ago are
     * discarded (relative to the current wall-clock time).
     *
     * The caller must close [rawInputStream] after this function suspends/returns.
     */
    suspend fun parseStreaming(
        rawInputStream: InputStream,
        sourceType: SourceType,
        batchSize: Int = 500,
        excludeChannelIds: Set<String> = emptySet(),
        channelIdRemap: Map<String, List<String>>? = null,
        maxPastHours: Int = 6,
        onBatchReady: suspend (List<EpgProgramEntity>) -> Unit
    ) {
        val buffered = BufferedInputStream(rawInputStream)
        // Same gzip detection as the channel parser, and it also relies on the buffer's mark
        // support.
        val stream = if (isGzipStream(buffered)) GZIPInputStream(buffered) else buffered

        val parser = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(stream, null)
        }

        // Pre-sized to batchSize, since a full batch is flushed as soon as it reaches that size.
        var currentBatch = ArrayList<EpgProgramEntity>(batchSize)

        // Per-programme state, reset on each <programme> opening tag
        var event = parser.eventType
        var inProgramme = false
        var currentChannelId = ""
        var currentStartMs = 0L
        var currentStopMs = 0L
        var currentTitle = ""
        var currentSubtitle: String? = null
        var currentDesc: String? = null
        var currentCategory: String? = null
        var currentIcon: String? = null
        var currentTag: String? = null   // child-tag whose text we expect next TEXT event

        // Cutoff for stale programmes, taken once per call: with the parse starting at time T, a
        // programme ending at T minus 7 hours is dropped and one ending at T minus 5 hours is
        // kept.
        val oldWindowMs = System.currentTimeMillis() - maxPastHours * 60 * 60 * 1000L

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val tagName = parser.name?.lowercase() ?: ""
                    when (tagName) {
                        "programme" -> {
                            inProgramme = true
                            // The raw XMLTV channel id; remapping happens only when the programme
                            // closes.
                            currentChannelId = parser.getAttributeValue(null, "channel")?.trim() ?: ""
                            val startRaw = parser.getAttributeValue(null, "start") ?: ""
                            val stopRaw = parser.getAttributeValue(null, "stop") ?: ""
                            // Unparseable start or stop values become 0 and fail the inclusion
                            // check at the closing tag.
                            currentStartMs = parseXmlTvTimestamp(startRaw)
                            currentStopMs = parseXmlTvTimestamp(stopRaw)
                            // Every field is reset here so values from the previous programme
                            // cannot carry over.
                            currentTitle = ""
                            currentSubtitle = null
                            currentDesc = null
                            currentCategory = null
                            currentIcon = null
                        }
                        else -> if (inProgramme) {
                            // Any nested tag becomes current, and its text is matched against the
                            // four known field names.
                            currentTag = tagName
                            // Some TV listings embed <icon src="..."/> inline
                            if (tagName == "icon") {
                                currentIcon = parser.getAttributeValue(null, "src")?.trim()
                            }
                        }
                    }
                }
                XmlPullParser.TEXT -> {
                    // Text is ignored unless a child tag is open, which skips whitespace directly
                    // inside programme.
                    if (inProgramme && currentTag != null) {
                        val text = parser.text?.trim() ?: ""
                        if (text.isNotEmpty()) {
                            // Each field keeps its first non-empty value, so later repeated
                            // elements, such as extra titles or categories, are ignored.
                            when (currentTag) {
                                "title" -> if (currentTitle.isEmpty()) currentTitle = text
                                "sub-title" -> if (currentSubtitle == null) currentSubtitle = text
                                "desc" -> if (currentDesc == null) currentDesc = text
                                "category" -> if (currentCategory == null) currentCategory = text
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tagName = parser.name?.lowercase() ?: ""
                    when (tagName) {
                        "programme" -> {
                            // Kept only if it has a channel id, a title, a positive start, a stop
                            // strictly after the start, and a stop at or after the stale cutoff.
                            val shouldInclude = currentChannelId.isNotEmpty()
                                && currentTitle.isNotEmpty()
                                && currentStartMs > 0
                                && currentStopMs > currentStartMs
                                && currentStopMs >= oldWindowMs

                            if (shouldInclude) {
                                // Resolve the list of app stream IDs this programme should
                                // be stored under. With a remap map: one XMLTV channel can
                                // map to many app streams (e.g. same EPG for HD + SD versions)
                                // or to none (channel not present in this playlist → skipped).
                                // Without a map: fall back to excludeChannelIds.
                                val targetIds: List<String> = if (channelIdRemap != null) {
                                    // A remap map always takes precedence: channels absent from it
                                    // yield no rows, and excludeChannelIds is ignored in that
                                    // case.
                                    channelIdRemap[currentChannelId] ?: emptyList()
                                } else {
                                    // Without a map, the programme keeps its XMLTV id unless that
                                    // id is excluded.
                                    if (!excludeChannelIds.contains(currentChannelId))
                                        listOf(currentChannelId)
                                    else emptyList()
                                }

                                // One entity per target id; for example, a map of "a" to ["1","2"]
                                // turns one programme into two rows with identical times and text.
                                for (id in targetIds) {
                                    currentBatch.add(
                                        EpgProgramEntity(
                                            sourceType = sourceType,
                                            epgChannelId = id,
                                            title = currentTitle,
                                            subtitle = currentSubtitle,
                                            description = currentDesc,
                                            category = currentCategory,
                                            iconUrl = currentIcon,
                                            startTimeEpochMillis = currentStartMs,
                                            endTimeEpochMillis = currentStopMs
                                        )
                                    )
                                    // The batch check runs after every added row, so each full
                                    // callback holds exactly batchSize rows; 1203 rows with a size
                                    // of 500 arrive as 500, 500 and then 203 at the final flush.
                                    if (currentBatch.size >= batchSize) {
                                        // Pass a snapshot copy so the caller holds the batch
                                        // while the parser clears and refills this list.
                                        onBatchReady(currentBatch.toList())
                                        // Clearing reuses the list's capacity, which is safe only
                                        // because the callback received a copy.
                                        currentBatch.clear()
                                    }
                                }
                            }
                            // Reset even for skipped programmes so text outside the block is
                            // ignored.
                            inProgramme = false
                            currentTag = null
                        }
                        else -> if (inProgramme) currentTag = null
                    }
                }
            }
            event = parser.next()
        }

        // Flush remaining partial batch
        if (currentBatch.isNotEmpty()) {
            // Runs only when rows remain, so an input with no kept programmes never invokes the
            // callback.
            onBatchReady(currentBatch.toList())
        }
        currentBatch.clear()
    }

    /**
     * Peeks at the first two bytes of [bufferedStream] to detect a gzip header
     * (magic bytes 0x1F 0x8B) without consuming them.
     */
    private fun isGzipStream(bufferedStream: BufferedInputStream): Boolean {
        // A read limit of 2 covers exactly the two header bytes read before reset.
        bufferedStream.mark(2)
        val b1 = bufferedStream.read()
        val b2 = bufferedStream.read()
        bufferedStream.reset()
        // A stream shorter than two bytes is treated as plain XML.
        if (b1 == -1 || b2 == -1) return false
        // Combines the two bytes into one 16-bit value, with the first byte as the high byte.
        val magic = b1 shl 8 or b2
        return magic == 0x1F8B
    }

    /**
     * Parses an XMLTV timestamp string into epoch-milliseconds.
     *
     * Supported formats:
     *   - `"20240115183000 +0500"` → timezone-aware
     *   - `"20240115183000"` → UTC fallback
     *
     * Returns 0 on any parse failure, which the caller treats as "skip this programme".
     */
    fun parseXmlTvTimestamp(raw: String): Long {
        val trimmed = raw.trim()
        // The 14 characters are the date-time digits; anything shorter cannot hold them and yields
        // 0.
        if (trimmed.length < 14) return 0L
        return try {
            val datePart = trimmed.substring(0, 14) // YYYYMMDDHHmmss
            // Everything after the digits is treated as the offset, with surrounding spaces
            // removed.
            val offsetPart = trimmed.substring(14).trim() // optional " +HHmm"
            if (offsetPart.isNotEmpty()) {
                // Timestamp includes explicit timezone offset — normalize it first
                val normalizedOffset = offsetPart.split(" ").first()
                val normalized = "$datePart $normalizedOffset"
                // The offset is applied when converting, so a value ending in "+0500" gives an
                // instant five hours earlier than the same digits read as UTC.
                ZonedDateTime.parse(normalized, xmlTvWithOffsetFormatter)
                    .toInstant()
                    .toEpochMilli()
            } else {
                // No offset info — assume UTC
                LocalDateTime.parse(datePart, xmlTvNoOffsetFormatter)
                    .toInstant(ZoneOffset.UTC)
                    .toEpochMilli()
            }
        } catch (_: Throwable) {
            // Any failure, including a malformed offset or invalid digits, collapses to 0, which
            // callers must treat as no timestamp.
            0L
        }
    }
}
