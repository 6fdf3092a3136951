/*
 * Turns an M3U playlist stream into channel entities in one pass over trimmed lines. An EXTINF
 * line and an optional EXTVLCOPT user-agent line are held as pending state until the next
 * non-comment line, which is taken as the stream URL. That URL then produces one channel and
 * clears the pending state. Attributes are read from the EXTINF line and fall back to defaults.
 * Ids are derived from a SHA-256 hash of the URL, so the same URL gets the same id on every parse.
 */
package com.calvivo.data.network.parser

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.StreamProtocol
import java.io.InputStream
import java.security.MessageDigest

class M3uParser {
    /**
     * Matches key="value" pairs whose keys are letters, digits, underscores or hyphens; unquoted
     * values are not picked up.
     */
    private val attributeRegex = Regex("([a-zA-Z0-9_-]+)=\"([^\"]*)\"")

    fun parse(inputStream: InputStream, sourceType: SourceType): List<ChannelEntity> {
        val reader = inputStream.bufferedReader(Charsets.UTF_8)
        val channels = mutableListOf<ChannelEntity>()
        var currentExtInfLine: String? = null
        var currentUserAgent: String? = null
        // Counts only emitted channels, so skipped URLs leave gaps in neither default names nor
        // default numbers.
        var fallbackChannelNumber = 1

        reader.useLines { sequence ->
            sequence.forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) {
                    return@forEach
                }

                when {
                    line.startsWith("#EXTINF:", ignoreCase = true) -> {
                        // A later EXTINF replaces an earlier one, so only the last one before a
                        // URL counts.
                        currentExtInfLine = line
                    }
                    line.startsWith("#EXTVLCOPT:http-user-agent=", ignoreCase = true) -> {
                        // Splits at the first "=", so a user agent that itself contains "=" stays
                        // whole; a blank value becomes null.
                        currentUserAgent = line.substringAfter("=", "").trim().ifEmpty { null }
                    }
                    line.startsWith("#") -> {
                        // Ignore other M3U metadata/comment lines.
                    }
                    else -> {
                        val streamUrl = line
                        val extInfLine = currentExtInfLine
                        // A URL with no pending EXTINF is dropped, and its user agent is cleared
                        // so it cannot attach to the next channel.
                        if (extInfLine == null) {
                            currentUserAgent = null
                            return@forEach
                        }

                        val attributes = parseAttributes(extInfLine)
                        // For `#EXTINF:-1 tvg-name="X",News` the name is "News"; with nothing
                        // after the last comma it falls back to "X".
                        val channelNameFromExt = extInfLine.substringAfterLast(",", "").trim()
                            .ifEmpty { attributes["tvg-name"]?.trim().orEmpty() }

                        val displayName = channelNameFromExt.ifEmpty { "Canal $fallbackChannelNumber" }
                        val tvgId = attributes["tvg-id"]?.trim().orEmpty()
                            .ifEmpty { attributes["channel-id"]?.trim().orEmpty() }
                        // tvg-chno wins over channel-number, and a non-numeric value falls through
                        // to the running counter.
                        val channelNumber = attributes["tvg-chno"]?.trim()?.toIntOrNull()
                            ?: attributes["channel-number"]?.trim()?.toIntOrNull()
                            ?: fallbackChannelNumber
                        val logoUrl = attributes["tvg-logo"]?.trim()?.takeIf { it.isNotEmpty() }
                        val groupTitle = attributes["group-title"]?.trim().orEmpty().ifEmpty { "Général" }

                        // With tvg-id "fr1" the id is "fr1_" plus the first 6 hex digits of the
                        // URL's hash; with no tvg-id it is "ch_" plus 12 digits.
                        val channelId = if (tvgId.isNotEmpty()) {
                            "${tvgId}_${streamUrl.stableHash().take(6)}"
                        } else {
                            "ch_${streamUrl.stableHash().take(12)}"
                        }

                        channels.add(
                            ChannelEntity(
                                channelId = channelId,
                                sourceType = sourceType,
                                epgChannelId = tvgId.ifEmpty { displayName },
                                channelNumber = channelNumber,
                                name = displayName,
                                logoUrl = logoUrl,
                                groupTitle = groupTitle,
                                streamUrl = streamUrl,
                                streamProtocol = StreamProtocol.fromUrl(streamUrl),
                                isFavorite = false,
                                userAgent = currentUserAgent
                            )
                        )

                        // Resetting here makes each EXTINF and user agent apply to exactly one
                        // URL.
                        fallbackChannelNumber++
                        currentExtInfLine = null
                        currentUserAgent = null
                    }
                }
            }
        }

        return channels
    }

    private fun parseAttributes(extInfLine: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        attributeRegex.findAll(extInfLine).forEach { match ->
            val key = match.groupValues[1].lowercase()
            val value = match.groupValues[2]
            result[key] = value
        }
        return result
    }

    private fun String.stableHash(): String {
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
        // Gives 64 lowercase hex characters, two per digest byte.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
