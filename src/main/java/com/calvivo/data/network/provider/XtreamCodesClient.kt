/*
 * Builds local channel and programme-guide rows from an IPTV panel's player_api.php JSON
 * endpoints, given a server address and account credentials, and later turns series placeholders
 * into a playable episode address. fetchAllContent normalizes the base URL first, then fetches
 * live streams, then movies, then series. Each section first loads a category id-to-name map used
 * to label its groups. A live failure aborts the whole sync, while movie and series failures are
 * swallowed so live channels still come back. Series rows hold a custom-scheme URL that must go
 * through resolveSeriesPlayableUrl before playback, which makes one more request at play time.
 * OkHttp execute() blocks, so every network method here must run off the main thread.
 */
package com.calvivo.data.network.provider

import android.net.Uri
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.StreamProtocol
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class XtreamCodesClient(private val httpClient: OkHttpClient) {

    private fun normalizeBaseUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim().trimEnd('/')
        require(trimmed.isNotBlank()) { "URL du serveur Xtream Codes vide." }
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "http://$trimmed"
    }

    /**
     * Builds the guide download address on the same normalized base. Credentials are trimmed and
     * then form-encoded so characters such as & or spaces cannot break the query string; a space
     * becomes +.
     */
    fun buildXmlTvUrl(serverUrl: String, username: String, password: String): String {
        val base = normalizeBaseUrl(serverUrl)
        val encodedUser = URLEncoder.encode(username.trim(), "UTF-8")
        val encodedPass = URLEncoder.encode(password.trim(), "UTF-8")
        return "$base/xmltv.php?username=$encodedUser&password=$encodedPass"
    }

    /**
     * Returns category_id mapped to category_name for one category list. Any network error,
     * non-2xx status or malformed JSON is swallowed by runCatching, and whatever was filled so far
     * is returned, usually an empty map, so callers fall back to their default group names.
     * Entries with a blank id or name are skipped, and a repeated id keeps the last name.
     */
    private fun fetchCategoryMap(apiBaseUrl: String, action: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        runCatching {
            val request = Request.Builder()
                .url("$apiBaseUrl&action=$action")
                .header("User-Agent", "CalviVo/1.5 (Android TV)")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body becomes an empty string, which JSONArray rejects, so the
                    // failure lands in the runCatching.
                    val json = response.body?.string().orEmpty()
                    val array = JSONArray(json)
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        val id = item.optString("category_id")
                        val name = item.optString("category_name")
                        if (id.isNotBlank() && name.isNotBlank()) {
                            map[id] = name
                        }
                    }
                }
            }
        }
        return map
    }

    fun fetchAllContent(
        serverUrl: String,
        username: String,
        password: String,
        sourceType: SourceType
    ): XtreamSyncResult {
        // Normalizing happens before any network call, so a blank server address fails
        // immediately.
        val base = normalizeBaseUrl(serverUrl)
        // The trimmed raw values go into stream path segments, and the encoded copies go into API
        // query strings.
        val cleanUser = username.trim()
        val cleanPass = password.trim()
        val encodedUser = URLEncoder.encode(cleanUser, "UTF-8")
        val encodedPass = URLEncoder.encode(cleanPass, "UTF-8")
        
        val apiBaseUrl = "$base/player_api.php?username=$encodedUser&password=$encodedPass"
        val channels = mutableListOf<ChannelEntity>()
        val epgPrograms = mutableListOf<EpgProgramEntity>()
        // One timestamp is shared by every synthetic guide entry, so they all get the same time
        // window.
        val now = System.currentTimeMillis()

        // 1. Fetch Live TV Streams
        val liveCategoryMap = fetchCategoryMap(apiBaseUrl, "get_live_categories")
        val liveRequest = Request.Builder()
            .url("$apiBaseUrl&action=get_live_streams")
            .header("User-Agent", "CalviVo/1.5 (Android TV)")
            .get()
            .build()
            
        // Live errors are not caught. A non-2xx status or an unparsable body throws and ends the
        // whole sync before movies or series are requested.
        httpClient.newCall(liveRequest).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Erreur Xtream Codes HTTP ${response.code} sur $base")
            val body = response.body?.string().orEmpty()
            // Any body that does not parse as a JSON array, including an empty one, is rethrown as
            // an IllegalStateException carrying the credentials message.
            val liveArray = runCatching { JSONArray(body) }.getOrElse { throw IllegalStateException("Identifiants Xtream Codes invalides ou réponse serveur incorrecte.") }
            for (i in 0 until liveArray.length()) {
                val item: JSONObject = liveArray.optJSONObject(i) ?: continue
                val streamId = item.optInt("stream_id", 0)
                // Entries without a positive stream_id are dropped, because the id builds both the
                // uid and the stream path.
                if (streamId <= 0) continue
                val name = (item.optString("name", "Canal $streamId")).trim()
                val icon = item.optString("stream_icon").takeIf { it.isNotBlank() }
                // A blank epg_channel_id falls back to the stream id as text, so stream 42 gets
                // epgId "42" and every live channel keeps a guide key.
                val epgId = item.optString("epg_channel_id").ifBlank { streamId.toString() }
                val catId = item.optString("category_id")
                // An unknown or missing category, including every category when the category
                // request failed, falls into a generic live group.
                val groupTitle = liveCategoryMap[catId] ?: "Xtream Live"
                val streamUrl = "$base/live/$cleanUser/$cleanPass/$streamId.ts"

                // The uid joins the source type and stream id, so the same panel stream maps to
                // the same row on each sync and different sources never share a uid. The channel
                // number comes from num, or from the array position plus one when num is absent.
                channels.add(
                    ChannelEntity(
                        channelId = "${sourceType.name}_xtream_$streamId",
                        sourceType = sourceType,
                        epgChannelId = epgId,
                        channelNumber = item.optInt("num", i + 1),
                        name = name,
                        logoUrl = icon,
                        groupTitle = groupTitle,
                        streamUrl = streamUrl,
                        streamProtocol = StreamProtocol.MPEG_TS,
                        userAgent = "CalviVo/1.5 (Android TV)"
                    )
                )
            }
        }

        // VOD and series items share one running number range
        var itemNum = 90001

        // 2. Fetch Movies (VOD) Streams
        runCatching {
            // The whole movie section sits in runCatching. On a failure, live channels and any
            // movies already added stay in the lists, and the sync goes on to series.
            val vodCategoryMap = fetchCategoryMap(apiBaseUrl, "get_vod_categories")
            val vodRequest = Request.Builder()
                .url("$apiBaseUrl&action=get_vod_streams")
                .header("User-Agent", "CalviVo/1.5 (Android TV)")
                .get()
                .build()
                
            httpClient.newCall(vodRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    val vodArray = JSONArray(body)
                    // Import at most 2500 entries
                    val limit = minOf(vodArray.length(), MAX_VOD_ITEMS)
                    // Entries past the cap are never read. Skipped entries, such as null objects
                    // or ones without an id, still count toward the cap, so fewer than 2500 movies
                    // may be kept.
                    for (i in 0 until limit) {
                        val item = vodArray.optJSONObject(i) ?: continue
                        val streamId = item.optInt("stream_id", 0)
                        if (streamId <= 0) continue
                        val name = item.optString("name", "Film VOD $streamId").trim()
                        val icon = item.optString("stream_icon").takeIf { it.isNotBlank() }
                        val catId = item.optString("category_id")
                        val catName = vodCategoryMap[catId] ?: "Films"
                        // A missing container_extension defaults to mp4, which sets both the file
                        // suffix in the stream URL and the format shown in the description.
                        val ext = item.optString("container_extension").ifBlank { "mp4" }
                        // A rating of "0" is treated the same as no rating.
                        val rating = item.optString("rating").takeIf { it.isNotBlank() && it != "0" }

                        // Synthetic EPG ID carrying the movie details
                        val epgId = "xtream_vod_$streamId"

                        // The vod marker in the uid keeps movie 42 distinct from live stream 42.
                        channels.add(
                            ChannelEntity(
                                channelId = "${sourceType.name}_xtream_vod_$streamId",
                                sourceType = sourceType,
                                epgChannelId = epgId,
                                channelNumber = itemNum++,
                                name = name,
                                logoUrl = icon,
                                groupTitle = "🎬 VOD • $catName",
                                streamUrl = "$base/movie/$cleanUser/$cleanPass/$streamId.$ext",
                                streamProtocol = StreamProtocol.HTTP,
                                userAgent = "CalviVo/1.5 (Android TV)"
                            )
                        )

                        // Create corresponding EPG entry showing the movie details
                        val description = buildString {
                            // For example, rating "7.5", category "Action" and extension "mkv"
                            // give "Note ★ 7.5 • Film VOD (Action) • Format MKV".
                            if (rating != null) append("Note ★ $rating • ")
                            append("Film VOD ($catName) • Format ${ext.uppercase()}")
                        }
                        // Each movie gets one guide entry keyed by its synthetic epgId. The window
                        // is anchored to the sync time, so these entries stop covering the present
                        // once seven days pass without a new sync.
                        epgPrograms.add(
                            EpgProgramEntity(
                                sourceType = sourceType,
                                epgChannelId = epgId,
                                title = name,
                                description = description,
                                startTimeEpochMillis = now - 3600000L, // active since 1 hour ago
                                endTimeEpochMillis = now + 86400000L * 7 // active for 7 days
                            )
                        )
                    }
                }
            }
        }

        // 3. Fetch Series streams
        runCatching {
            // Series use the same failure handling as movies, and numbering continues after the
            // last kept movie; with three movies kept, the first series gets 90004.
            val seriesCategoryMap = fetchCategoryMap(apiBaseUrl, "get_series_categories")
            val seriesRequest = Request.Builder()
                .url("$apiBaseUrl&action=get_series")
                .header("User-Agent", "CalviVo/1.5 (Android TV)")
                .get()
                .build()
                
            httpClient.newCall(seriesRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    val seriesArray = JSONArray(body)
                    // Series reading stops after 1200 entries, counted the same way as movies.
                    val limit = minOf(seriesArray.length(), MAX_SERIES_ITEMS)
                    for (i in 0 until limit) {
                        val item = seriesArray.optJSONObject(i) ?: continue
                        val seriesId = item.optInt("series_id", 0)
                        if (seriesId <= 0) continue
                        val name = item.optString("name", "Série $seriesId").trim()
                        // Series artwork comes from cover rather than stream_icon.
                        val icon = item.optString("cover").takeIf { it.isNotBlank() }
                        val catId = item.optString("category_id")
                        val catName = seriesCategoryMap[catId] ?: "Séries"
                        val plot = item.optString("plot").trim()
                        val rating = item.optString("rating").takeIf { it.isNotBlank() && it != "0" }
                        val releaseDate = item.optString("releaseDate").takeIf { it.isNotBlank() }
                        
                        val epgId = "xtream_series_$seriesId"

                        // A series has no direct stream, so streamUrl is a placeholder in the
                        // custom scheme. It carries base, user, password and series id, each
                        // form-encoded as a query parameter, for resolveSeriesPlayableUrl to read
                        // back later.
                        channels.add(
                            ChannelEntity(
                                channelId = "${sourceType.name}_xtream_series_$seriesId",
                                sourceType = sourceType,
                                epgChannelId = epgId,
                                channelNumber = itemNum++,
                                name = name,
                                logoUrl = icon,
                                groupTitle = "📺 Séries • $catName",
                                streamUrl = "$XTREAM_SERIES_SCHEME://resolve?base=${URLEncoder.encode(base, "UTF-8")}&user=${URLEncoder.encode(cleanUser, "UTF-8")}&pass=${URLEncoder.encode(cleanPass, "UTF-8")}&seriesId=$seriesId",
                                streamProtocol = StreamProtocol.HTTP,
                                userAgent = "CalviVo/1.5 (Android TV)"
                            )
                        )

                        // EPG entry carrying the series details
                        val desc = buildString {
                            // For example, release "2020", rating "8" and plot "A story" give
                            // "Sortie : 2020  ★ 8  " followed by a newline and "A story". With no
                            // date, rating or plot, the text falls back to the category label.
                            if (releaseDate != null) append("Sortie : $releaseDate  ")
                            if (rating != null) append("★ $rating  ")
                            if (plot.isNotBlank()) {
                                // The newline goes in only when a date or rating comes before the
                                // plot, so a plot-only description has no leading break.
                                if (isNotEmpty()) append("\n")
                                append(plot)
                            }
                        }.ifBlank { "Série ($catName)" }

                        epgPrograms.add(
                            EpgProgramEntity(
                                sourceType = sourceType,
                                epgChannelId = epgId,
                                title = name,
                                description = desc,
                                startTimeEpochMillis = now - 3600000L,
                                endTimeEpochMillis = now + 86400000L * 7
                            )
                        )
                    }
                }
            }
        }

        // Holds whatever sections succeeded. Reaching this line means the live section completed.
        return XtreamSyncResult(channels, epgPrograms)
    }

    // Returns only the channels of a full content fetch
    fun fetchLiveChannels(
        serverUrl: String,
        username: String,
        password: String,
        sourceType: SourceType
    ): List<ChannelEntity> = fetchAllContent(serverUrl, username, password, sourceType).channels

    /**
     * Any URL that does not start with the series scheme prefix (case-sensitive) is returned
     * unchanged, so callers can pass every channel URL through this method. For a series, it
     * requests get_series_info and returns the first episode of the lowest-numbered season that
     * has an episode id.
     */
    fun resolveSeriesPlayableUrl(streamUrl: String): String {
        if (!streamUrl.startsWith("$XTREAM_SERIES_SCHEME://", ignoreCase = false)) {
            return streamUrl
        }
        val uri = Uri.parse(streamUrl)
        val base = uri.getQueryParameter("base").orEmpty()
        val user = uri.getQueryParameter("user").orEmpty()
        val pass = uri.getQueryParameter("pass").orEmpty()
        val seriesId = uri.getQueryParameter("seriesId").orEmpty()

        // Only base and seriesId are required; a missing user or password goes through as an empty
        // string.
        if (base.isBlank() || seriesId.isBlank()) {
            throw IllegalStateException("Paramètres de série Xtream incomplets.")
        }

        // The base was already normalized when the placeholder was built in fetchAllContent, so it
        // is used as is.
        val fetchUrl = "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}" +
            "&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_series_info&series_id=$seriesId"

        val request = Request.Builder()
            .url(fetchUrl)
            .header("User-Agent", "CalviVo/1.5 (Android TV)")
            .get()
            .build()

        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Erreur Xtream Série HTTP ${response.code}")
            val body = response.body?.string().orEmpty()
            val root = JSONObject(body)
            // Episodes are read as an object keyed by season, each season holding an array. A
            // non-2xx status or a body that is not a JSON object throws before this point.
            val episodes = root.optJSONObject("episodes") ?: throw IllegalStateException("Aucun épisode disponible pour cette série.")
            
            // Numeric season keys sort ascending, and non-numeric keys go last through
            // Int.MAX_VALUE; keys "2", "1" and "x" are tried as 1, 2, then x.
            val seasonKeys = episodes.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            for (key in seasonKeys) {
                val seasonEpisodes = episodes.optJSONArray(key) ?: continue
                if (seasonEpisodes.length() > 0) {
                    // Only the first episode of each season is checked. If its id is blank, the
                    // next season is tried rather than a later episode of the same season.
                    val firstEp = seasonEpisodes.optJSONObject(0) ?: continue
                    val epId = firstEp.optString("id")
                    val ext = firstEp.optString("container_extension").ifBlank { "mp4" }
                    if (epId.isNotBlank()) {
                        return "$base/series/$user/$pass/$epId.$ext"
                    }
                }
            }
            // Reached when no season yields an episode id.
            throw IllegalStateException("Aucun épisode lisible trouvé dans cette série.")
        }
    }

    companion object {
        /**
         * Marks series placeholder URLs. The builder in fetchAllContent and the prefix check in
         * resolveSeriesPlayableUrl both use this value, so they always agree.
         */
        const val XTREAM_SERIES_SCHEME = "xtream-series"
        private const val MAX_VOD_ITEMS = 2500
        private const val MAX_SERIES_ITEMS = 1200
    }
}
