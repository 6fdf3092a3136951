/*
 * Connects to a set-top-box middleware portal and turns a typed portal URL plus MAC address into a
 * working load.php endpoint and token. It then pulls live channels, guide data and on-demand
 * catalogues into ChannelEntity and EpgProgramEntity lists. getOrEstablishSession probes candidate
 * endpoints, performs the handshake and caches the result in sessionCache. Every later call passes
 * that endpoint and token through buildStalkerRequest. Streams that are not plain URLs are stored
 * as stalker-cmd URLs, which resolvePlayableUrl later exchanges for a real link via create_link,
 * renewing the session once on failure. fetchChannelsAndEpg runs the full sync in a fixed order.
 */
package com.calvivo.data.network.provider

import android.net.Uri
import android.util.Base64
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.StreamProtocol
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.net.URLEncoder
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Dynamic token handshake provider driving Stalker Portal middleware systems.
 *
 * Responsibilities:
 * - Handshake to derive runtime bearer tokens from a Stalker portal URL + MAC address.
 * - Live TV synchronization with a streaming JsonReader, with a paged fallback.
 * - VOD/Series on-demand synchronization.
 * - Bulk and short EPG retrieval, with Base64 decoding and HTML entity cleaning.
 * - Stream resolution via the Stalker create_link command (lazy play path).
 *
 * Requests are sent with a MAG250 set-top box User-Agent.
 */
class StalkerPortalClient(
    private val httpClient: OkHttpClient
) {
    /**
     * STALKER_DEFERRED_SCHEME is written by encodeDeferredStalkerUrl and recognised by
     * resolvePlayableUrl, so both sides depend on this one value. MAG_USER_AGENT is sent on every
     * portal request and is also stored on each ChannelEntity, so playback uses the same agent.
     * SESSION_TTL_MS is 8 minutes; a cached session older than that is renegotiated. For
     * CMD_PREFIXES, only the first matching prefix in list order is stripped.
     */
    companion object {
        const val STALKER_DEFERRED_SCHEME = "stalker-cmd"
        const val MAG_USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
        
        // Constants for session reuse / token handshake TTL caching
        private const val SESSION_TTL_MS = 8 * 60 * 1000L
        
        // Page limits for paginated VOD/series queries
        private const val MAX_VOD_PAGES = 8
        /**
         * Together with MAX_VOD_PAGES this caps how many get_ordered_list pages one sync requests.
         * The number of items per page is chosen by the portal, so the total is bounded only by
         * pages times the portal's page size.
         */
        private const val MAX_SERIES_PAGES = 4

        /**
         * Player prefixes that portals prepend to stream commands.
         */
        private val CMD_PREFIXES = listOf("ffrt4 ", "ffrt3 ", "ffrt2 ", "ffrt ", "ffmpeg ", "auto ")
    }

    /**
     * One successful handshake: the load.php URL that answered, its token, and the wall-clock time
     * used for the TTL check. The same instance is stored under several cache keys.
     */
    private data class CachedSession(
        val endpoint: String,
        val token: String,
        val createdAtMillis: Long
    )

    /**
     * Keys are "portal-input|MAC" and "endpoint|MAC". Writes happen inside the synchronized
     * getOrEstablishSession, while clearSessions does not take that lock, so the concurrent map is
     * what lets both run at once.
     */
    private val sessionCache = ConcurrentHashMap<String, CachedSession>()

    /**
     * Drops every cached session, so the next getOrEstablishSession call performs a new handshake
     * even within the TTL.
     */
    fun clearSessions() {
        sessionCache.clear()
    }

    // ─── Portal URL Resolution Helpers ──────────────────────────────────────────

    private fun normalizePortalPathUrl(rawUrl: String): String {
        var normalized = rawUrl.substringBefore('?').substringBefore('#').trim()
        // At most one trailing index page is removed, compared case-insensitively.
        if (normalized.endsWith("/index.html", ignoreCase = true)) {
            normalized = normalized.dropLast("/index.html".length)
        } else if (normalized.endsWith("/index.php", ignoreCase = true)) {
            normalized = normalized.dropLast("/index.php".length)
        }
        return normalized.trimEnd('/')
    }

    /**
     * Follows whatever redirect the portal issues for its /c/ page or its root and returns the
     * final URL normalized, so endpoint guesses can be built from where the server really answers.
     */
    private fun resolveRedirectedPortalUrl(clean: String): String {
        val primaryProbe = if (clean.endsWith("/c", ignoreCase = true)) "$clean/" else "$clean/c/"
        val fallbackProbe = "$clean/"
        val probes = listOf(primaryProbe, fallbackProbe).distinct()

        for (probeUrl in probes) {
            // Any network or URL exception turns this probe into null and the loop moves on to the
            // next probe.
            val resolved = runCatching {
                val req = Request.Builder()
                    .url(probeUrl)
                    .header("User-Agent", MAG_USER_AGENT)
                    .header("X-User-Agent", "Model: MAG250; Link: WiFi")
                    .get()
                    .build()

                // OkHttp follows redirects by default, so resp.request.url is the address after
                // redirection. An unsuccessful final page still counts when its URL differs from
                // the probe, because the redirect alone reveals the real base.
                httpClient.newCall(req).execute().use { resp ->
                    val finalUrl = resp.request.url.toString()
                    // A failed response without any redirect tells nothing about the base, so null
                    // makes the loop try the next probe.
                    if (!resp.isSuccessful && finalUrl.equals(probeUrl, ignoreCase = true)) {
                        return@use null
                    }
                    normalizePortalPathUrl(finalUrl)
                }
            }.getOrNull()

            if (!resolved.isNullOrBlank()) {
                return resolved
            }
        }
        // When every probe fails the input is returned unchanged, which resolvePortalLoadEndpoints
        // treats as no redirect.
        return clean
    }

    /**
     * Produces endpoint guesses for one base in trial order; the handshake loop keeps the first
     * that yields a token, so list order is priority order.
     */
    private fun buildEndpointCandidatesFromBase(base: String): List<String> {
        val cleanBase = base.trimEnd('/')
        // A blank base yields no candidates, leaving the caller's list with only the other base's
        // entries.
        if (cleanBase.isBlank()) return emptyList()
        // A base ending in .php already names the endpoint, so it is tried alone.
        if (cleanBase.endsWith(".php", ignoreCase = true)) {
            return listOf(cleanBase)
        }

        val baseWithoutC = if (cleanBase.endsWith("/c", ignoreCase = true)) {
            cleanBase.dropLast(2)
        } else {
            cleanBase
        }

        // Scheme, host and non-default port only; used to add root-level guesses when the base
        // carries a path.
        val hostRoot = resolvePortalBaseHost(cleanBase)
        val candidates = mutableListOf<String>()

        candidates += "$baseWithoutC/server/load.php"
        candidates += "$baseWithoutC/portal.php"
        candidates += "$cleanBase/server/load.php"
        candidates += "$baseWithoutC/stalker_portal/server/load.php"

        if (hostRoot.isNotBlank() && !hostRoot.equals(baseWithoutC, ignoreCase = true)) {
            candidates += "$hostRoot/server/load.php"
            candidates += "$hostRoot/portal.php"
            candidates += "$hostRoot/stalker_portal/server/load.php"
        }
        // distinct keeps the first occurrence of each URL, so the priority order survives
        // deduplication.
        return candidates.distinct()
    }

    /**
     * Resolves a user-entered Stalker host/portal URL into candidate load.php endpoints, e.g.:
     * - http://panel/c -> http://panel/server/load.php
     * - http://panel -> http://panel/server/load.php
     * - http://panel/portal.php -> unchanged
     * - http://panel/c/ -> redirected via probe to loader base + '/server/load.php' fallback
     */
    private fun resolvePortalLoadEndpoints(rawPortalUrl: String): List<String> {
        val clean = rawPortalUrl.trim().let { url ->
            when {
                url.isBlank() -> throw IllegalArgumentException("URL du portail Stalker vide.")
                url.startsWith("http://") || url.startsWith("https://") -> url.trimEnd('/')
                else -> "http://${url.trimEnd('/')}"
            }
        }

        // An explicit .php endpoint skips redirect probing entirely and is the only candidate.
        if (clean.endsWith(".php", ignoreCase = true)) {
            return listOf(clean)
        }

        // Resolve any 302 portal redirection from probe /c/ or root /
        val redirectedBase = resolveRedirectedPortalUrl(clean)
        
        // Candidates from the redirect target come first, so a moved portal is tried at its new
        // location before the typed one. When no redirect happened, only the typed base
        // contributes.
        val candidates = mutableListOf<String>()
        if (!redirectedBase.equals(clean, ignoreCase = true)) {
            candidates += buildEndpointCandidatesFromBase(redirectedBase)
        }
        candidates += buildEndpointCandidatesFromBase(clean)
        
        // Deduplicates across both bases while keeping each URL's first position.
        return candidates.distinct()
    }

    private fun resolvePortalBaseHost(endpoint: String): String {
        val uri = runCatching { Uri.parse(endpoint) }.getOrNull() ?: return ""
        val scheme = uri.scheme ?: "http"
        val host = uri.host ?: return ""
        // Uri.port is -1 when the URL names no port, so the > 0 check leaves it out; 80 and 443
        // are also left out.
        val port = if (uri.port > 0 && uri.port != 80 && uri.port != 443) ":${uri.port}" else ""
        return "$scheme://$host$port"
    }

    private fun resolvePortalReferer(endpoint: String): String {
        val clean = endpoint.substringBefore('?').trimEnd('/')
        val base = when {
            clean.endsWith("/server/load.php", ignoreCase = true) -> {
                clean.dropLast("/server/load.php".length)
            }
            clean.endsWith("/portal.php", ignoreCase = true) -> {
                clean.dropLast("/portal.php".length)
            }
            else -> resolvePortalBaseHost(clean)
        }.trimEnd('/')

        // An endpoint with no resolvable host yields no Referer, and buildStalkerRequest then
        // omits the header.
        if (base.isBlank()) return ""
        return if (base.endsWith("/c", ignoreCase = true)) "$base/" else "$base/c/"
    }

    private fun absolutizePosterUrl(endpoint: String, rawLogo: String?): String? {
        val clean = rawLogo?.trim().orEmpty()
        if (clean.isBlank()) return null
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean

        val base = resolvePortalBaseHost(endpoint)
        if (base.isBlank()) return null

        return when {
            clean.startsWith("/") -> "$base$clean"
            else -> "$base/$clean"
        }
    }

    // ─── API Invocation Helpers ─────────────────────────────────────────────────

    private fun buildStalkerRequest(
        endpoint: String,
        macAddress: String,
        token: String?,
        queryParams: String
    ): Request {
        // The MAC is trimmed and uppercased here, as for the cache keys and deferred URLs, so
        // every request sends the same form whatever the caller passed.
        val rawMac = macAddress.trim().uppercase()
        // The device time-zone ID goes into the cookie; a blank ID or a failing lookup falls back
        // to "America/Toronto".
        val deviceTz = runCatching { TimeZone.getDefault().id }.getOrNull()?.ifBlank { null } ?: "America/Toronto"

        // Cookie carries the MAC, language and timezone, plus the token once known.
        val cookieHeader = buildString {
            // Before the handshake the token is null, so the cookie carries only mac, language and
            // timezone. Once a token exists it is added both here and as a Bearer header.
            append("mac=$rawMac; stb_lang=en; timezone=$deviceTz")
            if (!token.isNullOrBlank()) {
                append("; token=$token")
            }
        }

        // An endpoint that already carries a query gets "&", so the parameters extend that query
        // instead of starting a second one.
        val separator = if (endpoint.contains("?")) "&" else "?"

        // queryParams is inserted verbatim, so any value placed in it must already be URL-encoded,
        // as attemptCreateLink and fetchShortEpgForChannel do. JsHttpRequest=1-xml is appended to
        // every call.
        val reqBuilder = Request.Builder()
            .url("$endpoint$separator$queryParams&JsHttpRequest=1-xml")
            .header("User-Agent", MAG_USER_AGENT)
            .header("X-User-Agent", "Model: MAG250; Link: WiFi")
            .header("Cookie", cookieHeader)

        // The Referer points at the portal's /c/ page derived from the endpoint.
        val referer = resolvePortalReferer(endpoint)
        if (referer.isNotBlank()) {
            reqBuilder.header("Referer", referer)
        }

        // The token travels both in the cookie and in this header, so only one of them needs to be
        // honoured.
        if (!token.isNullOrBlank()) {
            reqBuilder.header("Authorization", "Bearer $token")
        }

        return reqBuilder.get().build()
    }

    /**
     * Returns the parsed top-level object, or null for a non-2xx status, an empty body, a body not
     * starting with "{", or invalid JSON. Network errors are not caught here and propagate, which
     * is why callers wrap it in runCatching.
     */
    private fun executeStalkerCall(
        endpoint: String,
        macAddress: String,
        token: String?,
        queryParams: String
    ): JSONObject? {
        val request = buildStalkerRequest(endpoint, macAddress, token, queryParams)
        // use closes the response on every path, including the early null returns.
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val bodyStr = resp.body?.string()?.trim().orEmpty()
            // A body starting with anything other than "{", such as an HTML error page, counts as
            // failure instead of throwing.
            if (bodyStr.isEmpty() || !bodyStr.startsWith("{")) return null
            return runCatching { JSONObject(bodyStr) }.getOrNull()
        }
    }

    // ─── Stream URL formatting helpers ──────────────────────────────────────────

    private fun stripCmdPrefix(rawCmd: String): String {
        var cleaned = rawCmd.trim()
        for (prefix in CMD_PREFIXES) {
            if (cleaned.startsWith(prefix, ignoreCase = true)) {
                cleaned = cleaned.substring(prefix.length).trim()
                // Stops after the first match, so the remainder is never checked against the other
                // prefixes.
                break
            }
        }
        return cleaned
    }

    private fun isDirectExternalUrl(cmd: String): Boolean {
        val lower = cmd.lowercase()
        val hasDirectScheme = lower.startsWith("http://") ||
            lower.startsWith("https://") ||
            lower.startsWith("rtsp://") ||
            lower.startsWith("srt://") ||
            lower.startsWith("udp://")
            
        if (!hasDirectScheme) return false
        // The check is a plain substring test on the whole lowercased URL, so "localhost"
        // anywhere, even in the path, rejects it.
        if (lower.contains("localhost") || lower.contains("127.0.0.1")) return false
        // Any space rejects the value, since a bare URL contains none.
        if (cmd.contains(" ")) return false
        return true
    }

    /**
     * Formats the scheme for deferred stream URLs, allowing stream-level on-demand path negotiation.
     */
    private fun encodeDeferredStalkerUrl(
        endpoint: String,
        macAddress: String,
        stalkerType: String,
        rawCmd: String,
        itemId: String = ""
    ): String {
        // Only live items whose stripped command is a direct URL are stored as plain URLs. VOD and
        // series always become deferred, even when their command is already a normal URL.
        val stripped = stripCmdPrefix(rawCmd)
        if (stalkerType == "itv" && !rawCmd.contains("localhost", ignoreCase = true) && isDirectExternalUrl(stripped)) {
            return stripped
        }

        // Each part is form-encoded, so endpoint URLs and commands containing "&", "?" or spaces
        // survive as single query values. resolvePlayableUrl reads them back with
        // Uri.getQueryParameter.
        val encEndpoint = URLEncoder.encode(endpoint, "UTF-8")
        val encMac = URLEncoder.encode(macAddress.trim().uppercase(), "UTF-8")
        // The raw command keeps its player prefix, so create_link later receives the command as
        // the portal sent it.
        val encCmd = URLEncoder.encode(rawCmd.trim(), "UTF-8")
        // The item id lets resolvePlayableUrl look up a command when this one is blank; it
        // defaults to empty.
        val encId = URLEncoder.encode(itemId, "UTF-8")
        return "$STALKER_DEFERRED_SCHEME://$stalkerType?endpoint=$encEndpoint&mac=$encMac&cmd=$encCmd&id=$encId"
    }

    // ─── Session Handshake Pipeline ─────────────────────────────────────────────

    /**
     * Returns a cached session while its TTL holds, otherwise performs a handshake across the candidate load.php endpoints.
     */
    @Synchronized
    private fun getOrEstablishSession(portalOrEndpoint: String, macAddress: String, forceRefresh: Boolean = false): CachedSession {
        // @Synchronized serializes handshakes, so concurrent callers for one portal wait for a
        // single handshake and then find it in the cache.
        val cleanMac = macAddress.trim().uppercase()
        val cacheKey = "${portalOrEndpoint.trim()}|$cleanMac"
        val now = System.currentTimeMillis()

        if (!forceRefresh) {
            // Only this portal's own key is checked, so a source sharing the MAC with another
            // portal never gets that portal's endpoint and token.
            val existing = sessionCache[cacheKey]
            // With the 8-minute TTL, a session created at t=0 is reused at 7m59s and renegotiated
            // at 8m00s.
            if (existing != null && (now - existing.createdAtMillis) < SESSION_TTL_MS) {
                return existing
            }
        }

        // Resolve proper portal endpoints (handling 302 portal redirects automatically)
        val candidates = resolvePortalLoadEndpoints(portalOrEndpoint)

        // Try to handshake with each resolved endpoint
        var activeEndpoint: String? = null
        var token: String? = null

        // Candidates are tried in priority order, and the first whose handshake returns a
        // non-blank js.token wins. HTTP errors, non-JSON replies and exceptions all just move on
        // to the next candidate.
        for (candidate in candidates) {
            val hs = runCatching {
                // The null token makes this request go out without a token cookie or Bearer
                // header.
                executeStalkerCall(candidate, macAddress, null, "type=stb&action=handshake&token=")
            }.getOrNull()
            
            val extracted = hs?.optJSONObject("js")?.optString("token")?.takeIf { it.isNotBlank() }
            if (extracted != null) {
                activeEndpoint = candidate
                token = extracted
                break
            }
        }

        // Callers either let this exception escape (fetchChannelsAndEpg, resolvePlayableUrl) or
        // turn it into an empty result (fetchShortEpgForChannel).
        if (activeEndpoint == null || token == null) {
            throw IllegalStateException("Impossible de se connecter au portail Stalker ($portalOrEndpoint) avec la MAC $macAddress.")
        }

        // Follow-up get_profile call; its result and failures are ignored
        runCatching {
            // The profile response is discarded and any failure is swallowed, so a session counts
            // as established as soon as the handshake yields a token.
            executeStalkerCall(activeEndpoint, macAddress, token, "type=stb&action=get_profile&stb_type=MAG250")
        }

        // createdAtMillis is the time read before probing began, so slow probing uses up part of
        // the TTL.
        val session = CachedSession(
            endpoint = activeEndpoint,
            token = token,
            createdAtMillis = now
        )
        // Stored under the typed input and the resolved endpoint. Later calls that pass
        // session.endpoint, as deferred URLs do, hit the cache without probing again.
        sessionCache[cacheKey] = session
        sessionCache["$activeEndpoint|$cleanMac"] = session
        return session
    }

    /**
     * Adheres to lazy play resolution: turns a deferred stalker-cmd URL into a playable stream URL.
     */
    fun resolvePlayableUrl(streamUrl: String): String {
        // Anything not produced by encodeDeferredStalkerUrl, such as a direct live URL, is
        // returned unchanged without network access.
        if (!streamUrl.startsWith("$STALKER_DEFERRED_SCHEME://")) return streamUrl
        
        val uri = Uri.parse(streamUrl)
        // The URI host carries the item type; a missing or blank host falls back to "itv".
        val stalkerType = uri.host?.lowercase()?.ifBlank { null } ?: "itv"
        val endpoint = uri.getQueryParameter("endpoint").orEmpty()
        val mac = uri.getQueryParameter("mac").orEmpty()
        var cmd = uri.getQueryParameter("cmd").orEmpty()
        val itemId = uri.getQueryParameter("id").orEmpty()

        // Without an endpoint or MAC no session can be made, so the stored command is used after
        // prefix stripping, or the deferred URL itself when the command is blank.
        if (endpoint.isBlank() || mac.isBlank()) {
            return stripCmdPrefix(cmd).ifBlank { streamUrl }
        }

        // Series links are created through the vod API, while the detail lookup below still tries
        // the series type first.
        val apiType = if (stalkerType == "series") "vod" else stalkerType
        // The endpoint here is the resolved load.php URL saved at sync time, which
        // getOrEstablishSession also stores as a cache key, so no probing is needed while the
        // session is fresh.
        var session = getOrEstablishSession(endpoint, mac, forceRefresh = false)

        // Fetch the item's command from the portal when it is missing
        if (cmd.isBlank() && itemId.isNotBlank()) {
            // Only the first entry of js.data is used; for a series that is whichever item the
            // portal lists first.
            var detailJson = runCatching {
                executeStalkerCall(session.endpoint, mac, session.token, "type=$stalkerType&action=get_ordered_list&movie_id=$itemId&p=1")
            }.getOrNull()
            
            // A series lookup that returns no data under type=series is retried once under
            // type=vod.
            if ((detailJson?.optJSONObject("js")?.optJSONArray("data")?.length() ?: 0) == 0 && stalkerType == "series") {
                detailJson = runCatching {
                    executeStalkerCall(session.endpoint, mac, session.token, "type=vod&action=get_ordered_list&movie_id=$itemId&p=1")
                }.getOrNull()
            }
            
            val data = detailJson?.optJSONObject("js")?.optJSONArray("data")
            val firstItem = data?.optJSONObject(0)
            cmd = firstItem?.optString("cmd").orEmpty()
            
            // Last resort for VOD and series items, since both map to apiType vod: id 42 gives the
            // command "/media/file_42.mpg", which create_link is then asked to resolve.
            if (cmd.isBlank() && apiType == "vod") {
                cmd = "/media/file_$itemId.mpg"
            }
        }

        // Attempt active create_link query and session renewal if needed
        var resolvedLink = attemptCreateLink(mac, apiType, session, cmd)
        
        // A null link is treated as a possibly expired token: one forced handshake and one retry,
        // no more. An exception from that new handshake propagates to the caller.
        if (resolvedLink == null) {
            session = getOrEstablishSession(endpoint, mac, forceRefresh = true)
            resolvedLink = attemptCreateLink(mac, apiType, session, cmd)
        }

        if (!resolvedLink.isNullOrBlank()) {
            return resolvedLink
        }

        // If the portal never produced a link, a command that already is a plain network URL is
        // played directly; otherwise the failure is reported as an exception.
        val strippedFallback = stripCmdPrefix(cmd)
        if (isDirectExternalUrl(strippedFallback)) {
            return strippedFallback
        }
        
        throw IllegalStateException("Le portail Stalker n'a pas fourni d'URL de lecture pour cet élément.")
    }

    /**
     * Asks the portal to turn a command into a playable URL. It returns null for a blank command,
     * a failed call, a blank js.cmd, or a result that still mentions localhost, so
     * resolvePlayableUrl can tell when to renew the session.
     */
    private fun attemptCreateLink(
        mac: String,
        apiType: String,
        session: CachedSession,
        targetCmd: String
    ): String? {
        if (targetCmd.isBlank()) return null
        // The command is form-encoded here because buildStalkerRequest appends query text
        // verbatim.
        val encodedCmd = URLEncoder.encode(targetCmd, "UTF-8")
        val linkJson = runCatching {
            executeStalkerCall(session.endpoint, mac, session.token, "type=$apiType&action=create_link&cmd=$encodedCmd")
        }.getOrNull()
        val resolvedCmd = linkJson?.optJSONObject("js")?.optString("cmd").orEmpty().trim()
        if (resolvedCmd.isNotBlank()) {
            val cleaned = stripCmdPrefix(resolvedCmd)
            if (cleaned.isNotBlank() && !cleaned.contains("localhost", ignoreCase = true)) {
                return cleaned
            }
        }
        return null
    }

    // ─── Content Scrapers Live EPG & Metadata Decoders ──────────────────────────

    private fun decodeHtmlEntities(text: String): String {
        // Text without "&" cannot hold an entity, so it returns at once. "&amp;" is replaced after
        // the quote entities, so "&amp;quot;" ends as "&quot;" rather than a double quote.
        if (!text.contains('&')) return text
        return text
            .replace("&#039;", "'")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&nbsp;", " ")
    }

    /**
     * Decodes guide text only when it looks like Base64 and the result reads as clean UTF-8, then
     * unescapes HTML entities in either case.
     */
    private fun decodeMaybeBase64(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        // Heuristic: at least 8 characters, a length divisible by 4, and only Base64 alphabet
        // characters. A plain word such as "Football" also passes, so the readability check below
        // makes the final decision.
        val looksLikeBase64 = trimmed.length >= 8 && trimmed.length % 4 == 0 && Regex("^[A-Za-z0-9+/=]+$").matches(trimmed)
        val decoded = if (!looksLikeBase64) {
            trimmed
        } else {
            runCatching {
                val bytes = Base64.decode(trimmed, Base64.DEFAULT)
                val utf8 = String(bytes, Charsets.UTF_8)
                // A result containing replacement characters, or control characters other than
                // newline, carriage return and tab, is rejected and the original text kept; a
                // decode exception does the same.
                if (!utf8.contains('\uFFFD') && utf8.none { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) {
                    utf8
                } else {
                    trimmed
                }
            }.getOrDefault(trimmed)
        }
        return decodeHtmlEntities(decoded)
    }

    /**
     * Reads a value that may arrive as a number, numeric string, decimal string or null: 120,
     * "120" and "120.7" all give 120. Null, non-numeric text, booleans, arrays and objects give 0.
     * The value is always consumed, so the enclosing object loop stays aligned.
     */
    private fun nextSafeLong(reader: JsonReader): Long {
        return when (reader.peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> {
                val raw = reader.nextString().trim()
                raw.toLongOrNull() ?: raw.toDoubleOrNull()?.toLong() ?: 0L
            }
            JsonToken.NULL -> {
                reader.nextNull()
                0L
            }
            else -> {
                reader.skipValue()
                0L
            }
        }
    }

    /**
     * Returns any scalar as text, with numbers as written and booleans as "true" or "false". Null,
     * arrays and objects give an empty string. The value is always consumed, so the caller's loop
     * keeps its position.
     */
    private fun nextSafeString(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.NULL -> {
                reader.nextNull()
                ""
            }
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    /**
     * Works like nextSafeLong but returns null instead of 0 when no number can be read, so the
     * caller can use its own fallback; "7.9" becomes 7.
     */
    private fun nextSafeInt(reader: JsonReader): Int? {
        return when (reader.peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> {
                val raw = reader.nextString().trim()
                raw.toIntOrNull() ?: raw.toDoubleOrNull()?.toInt()
            }
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    /**
     * Shared by the streaming and paged live paths, so both build identical entities; a channel
     * without any command is dropped as null. Ids take the form "<sourceType>_stalker_<chId>", the
     * prefix fetchShortEpgForChannel strips again, and epgChannelId is the raw chId, matching the
     * channel keys of the bulk EPG.
     */
    private fun buildLiveChannelEntity(
        endpoint: String,
        macAddress: String,
        sourceType: SourceType,
        genreMap: Map<String, String>,
        chId: String,
        number: Int,
        name: String,
        rawLogo: String?,
        genreId: String,
        rawCmd: String,
        xmltvId: String
    ): ChannelEntity? {
        if (rawCmd.isBlank()) return null
        val streamUrl = encodeDeferredStalkerUrl(endpoint, macAddress, "itv", rawCmd, chId)
        // Unknown or blank genres are placed in the "Stalker TV" group.
        val groupTitle = genreMap[genreId]?.takeIf { it.isNotBlank() } ?: "Stalker TV"
        
        return ChannelEntity(
            channelId = "${sourceType.name}_stalker_${chId}",
            sourceType = sourceType,
            epgChannelId = chId,
            channelNumber = number,
            name = name.trim().ifBlank { "Canal $number" },
            logoUrl = absolutizePosterUrl(endpoint, rawLogo),
            groupTitle = groupTitle,
            streamUrl = streamUrl,
            streamProtocol = StreamProtocol.fromUrl(streamUrl),
            userAgent = MAG_USER_AGENT
        )
    }

    /**
     * Reads one channel object field by field from the stream, skipping unknown keys so any field
     * order or extra data works. The reader must sit at BEGIN_OBJECT and is left just after the
     * matching END_OBJECT.
     */
    private fun parseLiveItemFromReader(
        reader: JsonReader,
        fallbackIndex: Int,
        endpoint: String,
        macAddress: String,
        sourceType: SourceType,
        genreMap: Map<String, String>
    ): ChannelEntity? {
        var id = ""
        var number: Int? = null
        var name = ""
        var logo = ""
        var genreId = ""
        var rawCmd = ""
        var cmdsFirstUrl = ""
        var xmltvId = ""

        reader.beginObject()
        while (reader.hasNext()) {
            val key = reader.nextName()
            when (key) {
                "id" -> id = nextSafeString(reader)
                "number" -> number = nextSafeInt(reader)
                "name" -> name = nextSafeString(reader)
                "logo" -> logo = nextSafeString(reader)
                "tv_genre_id" -> genreId = nextSafeString(reader)
                "cmd" -> rawCmd = nextSafeString(reader)
                "xmltv_id" -> xmltvId = nextSafeString(reader)
                "cmds" -> {
                    // For cmds, only the url of its first object entry is read; later entries and
                    // any non-array value are skipped whole, which keeps the reader aligned.
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Once a url has been found, every later entry is skipped with
                            // skipValue instead of being parsed.
                            if (cmdsFirstUrl.isBlank() && reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    if (reader.nextName() == "url") {
                                        val u = nextSafeString(reader)
                                        // If one entry holds several url keys, the first one wins.
                                        if (cmdsFirstUrl.isBlank()) {
                                            cmdsFirstUrl = u
                                        }
                                    } else {
                                        reader.skipValue()
                                    }
                                }
                                reader.endObject()
                            } else {
                                reader.skipValue()
                            }
                        }
                        reader.endArray()
                    } else {
                        reader.skipValue()
                    }
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // A missing id or number falls back to the item's position, so the third object in the
        // array becomes id "3" and number 3.
        val chId = id.ifBlank { fallbackIndex.toString() }
        val resolvedNumber = number ?: fallbackIndex
        // A plain cmd field takes precedence over the first cmds url.
        val cmd = rawCmd.ifBlank { cmdsFirstUrl }
        
        return buildLiveChannelEntity(
            endpoint = endpoint,
            macAddress = macAddress,
            sourceType = sourceType,
            genreMap = genreMap,
            chId = chId,
            number = resolvedNumber,
            name = name,
            rawLogo = logo,
            genreId = genreId,
            rawCmd = cmd,
            xmltvId = xmltvId
        )
    }

    /**
     * Consumes one whole JSON array of channels and appends each parsed entity to outChannels;
     * elements that are not objects are skipped.
     */
    private fun readChannelsArray(
        reader: JsonReader,
        endpoint: String,
        macAddress: String,
        sourceType: SourceType,
        genreMap: Map<String, String>,
        outChannels: MutableList<ChannelEntity>
    ) {
        // The fallback index starts at 1 and counts only object elements, so skipped scalars do
        // not shift the numbering. It still advances for objects later dropped for lacking a
        // command.
        var index = 1
        reader.beginArray()
        while (reader.hasNext()) {
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                val entity = parseLiveItemFromReader(reader, index++, endpoint, macAddress, sourceType, genreMap)
                if (entity != null) {
                    outChannels += entity
                }
            } else {
                reader.skipValue()
            }
        }
        reader.endArray()
    }

    /**
     * Streams get_all_channels and reads the channels from `js` as an array or from `js.data`.
     */
    private fun fetchAllChannelsStreaming(
        endpoint: String,
        macAddress: String,
        token: String?,
        sourceType: SourceType,
        genreMap: Map<String, String>
    ): List<ChannelEntity> {
        // The body is parsed straight from the stream instead of as a JSONObject, so a large
        // channel list is never held as one string.
        val request = buildStalkerRequest(endpoint, macAddress, token, "type=itv&action=get_all_channels")
        val channels = ArrayList<ChannelEntity>(1024)

        // An HTTP failure, or a body not starting with an object, returns an empty list, which
        // makes fetchChannelsAndEpg switch to paged loading.
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val body = resp.body ?: return emptyList()
            
            JsonReader(BufferedReader(body.charStream(), 16384)).use { reader ->
                reader.isLenient = true
                // The reader is lenient, but the first token must still be an object or nothing is
                // parsed.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) return emptyList()
                
                reader.beginObject()
                while (reader.hasNext()) {
                    val topName = reader.nextName()
                    // Only the js member is read; every other top-level member is skipped.
                    if (topName == "js") {
                        when (reader.peek()) {
                            JsonToken.BEGIN_ARRAY -> {
                                readChannelsArray(reader, endpoint, macAddress, sourceType, genreMap, channels)
                            }
                            JsonToken.BEGIN_OBJECT -> {
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    val subName = reader.nextName()
                                    // When js is an object, only its data array holds channels;
                                    // all other members are skipped.
                                    if (subName == "data" && reader.peek() == JsonToken.BEGIN_ARRAY) {
                                        readChannelsArray(reader, endpoint, macAddress, sourceType, genreMap, channels)
                                    } else {
                                        reader.skipValue()
                                    }
                                }
                                reader.endObject()
                            }
                            else -> {
                                // Not a container
                                reader.skipValue()
                            }
                        }
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            }
        }
        return channels
    }

    /**
     * Streaming parse of EPG matches by channel.
     */
    private fun fetchBulkEpgStreaming(
        endpoint: String,
        macAddress: String,
        token: String?,
        sourceType: SourceType,
        outPrograms: MutableList<EpgProgramEntity>
    ) {
        // A single call with period=24 is walked as js.data, an object whose keys are channel ids
        // and whose values are program arrays.
        val request = buildStalkerRequest(endpoint, macAddress, token, "type=itv&action=get_epg_info&period=24")
        // Timestamps are handled as seconds and converted to milliseconds only when stored.
        // Programs ending more than two hours before now are discarded.
        val nowSec = System.currentTimeMillis() / 1000L
        // Keep programs that ended up to 2 hours ago
        val minStopSec = nowSec - (60 * 60 * 2)
        
        // Failures return quietly. outPrograms is filled in place, so if a parse error is thrown
        // midway, the programs already added remain for the caller.
        httpClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return
            val body = resp.body ?: return
            
            JsonReader(BufferedReader(body.charStream(), 16384)).use { reader ->
                reader.isLenient = true
                if (reader.peek() != JsonToken.BEGIN_OBJECT) return
                reader.beginObject()
                while (reader.hasNext()) {
                    val topName = reader.nextName()
                    if (topName == "js" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            val jsField = reader.nextName()
                            if (jsField == "data" && reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    // The trimmed key is used as the channel id, matching the raw
                                    // chId stored as epgChannelId on live channels.
                                    val chKey = reader.nextName().trim()
                                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                        reader.beginArray()
                                        while (reader.hasNext()) {
                                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                                var startTs = 0L
                                                var stopTs = 0L
                                                var title = ""
                                                var desc = ""
                                                var category = ""
                                                
                                                reader.beginObject()
                                                while (reader.hasNext()) {
                                                    val key = reader.nextName()
                                                    when (key) {
                                                        "start_timestamp" -> startTs = nextSafeLong(reader)
                                                        "stop_timestamp" -> stopTs = nextSafeLong(reader)
                                                        "name" -> title = nextSafeString(reader)
                                                        "descr" -> desc = nextSafeString(reader)
                                                        "category" -> category = nextSafeString(reader)
                                                        else -> reader.skipValue()
                                                    }
                                                }
                                                reader.endObject()
                                                
                                                // With now = 10000 s, minStopSec is 2800, so a
                                                // program spanning 2000–2500 is dropped and one
                                                // spanning 2000–3000 is kept. A program with stop <=
                                                // start or a zero start is always dropped.
                                                if (chKey.isNotEmpty() && startTs > 0L && stopTs > startTs && stopTs >= minStopSec) {
                                                    // A blank name becomes "Programme" before decoding;
                                                    // description and category are decoded only when
                                                    // non-blank and are otherwise stored as null.
                                                    outPrograms.add(
                                                        EpgProgramEntity(
                                                            sourceType = sourceType,
                                                            epgChannelId = chKey, // Raw Stalker channel key (e.g. "123")
                                                            title = decodeMaybeBase64(title.ifBlank { "Programme" }),
                                                            description = desc.takeIf { it.isNotBlank() }?.let { decodeMaybeBase64(it) },
                                                            category = category.takeIf { it.isNotBlank() }?.let { decodeMaybeBase64(it) },
                                                            startTimeEpochMillis = startTs * 1000L,
                                                            endTimeEpochMillis = stopTs * 1000L
                                                        )
                                                    )
                                                }
                                            } else {
                                                reader.skipValue()
                                            }
                                        }
                                        reader.endArray()
                                    } else {
                                        reader.skipValue()
                                    }
                                }
                                reader.endObject()
                            } else {
                                reader.skipValue()
                            }
                        }
                        reader.endObject()
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            }
        }
    }

    /**
     * Asks for 48 guide entries for one channel, outside the bulk sync. Every failure, including a
     * failed handshake, yields an empty list instead of an exception.
     */
    fun fetchShortEpgForChannel(
        portalUrl: String,
        macAddress: String,
        sourceType: SourceType,
        stalkerChannelId: String,
        targetEpgChannelId: String
    ): List<EpgProgramEntity> {
        // Accepts either the ChannelEntity id or the raw id: with sourceType named X, both
        // "X_stalker_123" and "123" yield "123".
        val rawId = stalkerChannelId.removePrefix("${sourceType.name}_stalker_").trim()
        if (rawId.isBlank()) return emptyList()
        // Reuses a cached session while it is fresh; there is no forced refresh and no retry with
        // a new token here.
        val session = runCatching { getOrEstablishSession(portalUrl, macAddress, forceRefresh = false) }.getOrNull() ?: return emptyList()
        val epgJson = runCatching {
            val encChId = URLEncoder.encode(rawId, "UTF-8")
            executeStalkerCall(session.endpoint, macAddress, session.token, "type=itv&action=get_short_epg&ch_id=$encChId&size=48")
        }.getOrNull() ?: return emptyList()
        
        // The list may sit directly under js or under js.data; any other shape yields no programs.
        val progArr = epgJson.optJSONArray("js") ?: epgJson.optJSONObject("js")?.optJSONArray("data") ?: return emptyList()
        
        // Programs are keyed by the prefix-free Stalker channel id, falling back to the target EPG id.
        val effectiveEpgId = rawId.ifBlank { targetEpgChannelId }
        val programs = mutableListOf<EpgProgramEntity>()
        for (i in 0 until progArr.length()) {
            val p = progArr.optJSONObject(i) ?: continue
            // Timestamps may be numbers or numeric strings. optLong is tried first and a string
            // parse second; anything unusable becomes 0, which the start/stop check then rejects.
            val start = p.optLong("start_timestamp", 0L).takeIf { it > 0L } ?: p.optString("start_timestamp").trim().toLongOrNull() ?: 0L
            val stop = p.optLong("stop_timestamp", 0L).takeIf { it > 0L } ?: p.optString("stop_timestamp").trim().toLongOrNull() ?: 0L
            // Unlike the bulk path, programs that have already ended are not filtered out here.
            if (start > 0L && stop > start) {
                programs += EpgProgramEntity(
                    sourceType = sourceType,
                    epgChannelId = effectiveEpgId,
                    title = decodeMaybeBase64(p.optString("name", "Programme")),
                    description = p.optString("descr").takeIf { it.isNotBlank() }?.let { decodeMaybeBase64(it) },
                    startTimeEpochMillis = start * 1000L,
                    endTimeEpochMillis = stop * 1000L
                )
            }
        }
        return programs
    }

    /**
     * Full sync in a fixed order: forced handshake, genres, live channels (streamed, else paged),
     * bulk EPG, VOD, series. Only the handshake and an empty live channel list abort it. Genre,
     * EPG, VOD and series failures are swallowed, and that part is then missing from the result.
     */
    fun fetchChannelsAndEpg(
        portalUrl: String,
        macAddress: String,
        sourceType: SourceType
    ): StalkerSyncResult {
        // Force a fresh handshake before a full sync
        val session = getOrEstablishSession(portalUrl, macAddress, forceRefresh = true)
        val endpoint = session.endpoint
        val authToken = session.token

        // Maps genre ids to titles for group names. The "*" entry, the same token the paged query
        // uses as a wildcard, is excluded along with blank ones.
        val genreMap = mutableMapOf<String, String>()
        runCatching {
            val genresJson = executeStalkerCall(endpoint, macAddress, authToken, "type=itv&action=get_genres")
            val jsArr = genresJson?.optJSONArray("js")
            if (jsArr != null) {
                for (i in 0 until jsArr.length()) {
                    val g = jsArr.optJSONObject(i) ?: continue
                    val id = g.optString("id")
                    val title = g.optString("title")
                    if (id.isNotBlank() && title.isNotBlank() && title != "*") {
                        genreMap[id] = title
                    }
                }
            }
        }

        // An exception from the streaming pass is treated the same as an empty result.
        val streamedLiveChannels = runCatching {
            fetchAllChannelsStreaming(endpoint, macAddress, authToken, sourceType, genreMap)
        }.getOrDefault(emptyList())

        // The extra capacity leaves room for the VOD and series entries appended later.
        val channels = ArrayList<ChannelEntity>(streamedLiveChannels.size + 256)
        val programs = ArrayList<EpgProgramEntity>()

        // 2. Paged fallback when the streamed channel list came back empty
        if (streamedLiveChannels.isEmpty()) {
            // Pages run from 1 to 20 at most; runningIndex numbers channels across all pages so
            // fallback ids stay distinct.
            var page = 1
            var runningIndex = 1
            while (page < 21) {
                // A failed or non-JSON page ends paging but keeps the channels from earlier pages.
                val pageJson = runCatching {
                    executeStalkerCall(endpoint, macAddress, authToken, "type=itv&action=get_ordered_list&genre=*&p=$page")
                }.getOrNull() ?: break
                
                val pageArr = pageJson.optJSONObject("js")?.optJSONArray("data") ?: break
                if (pageArr.length() == 0) break
                
                for (i in 0 until pageArr.length()) {
                    val ch = pageArr.optJSONObject(i) ?: continue
                    val fallbackIndex = runningIndex++
                    val chId = ch.optString("id").ifBlank { fallbackIndex.toString() }
                    val num = ch.optInt("number", fallbackIndex)
                    // Mirrors the streaming parser: cmd first, then the url of the first cmds
                    // entry.
                    val cmdRaw = ch.optString("cmd").ifBlank {
                        ch.optJSONArray("cmds")?.optJSONObject(0)?.optString("url").orEmpty()
                    }
                    // The "Canal" default applies only when name is absent; an empty name is
                    // replaced later in buildLiveChannelEntity.
                    val name = ch.optString("name", "Canal $num")
                    val logo = ch.optString("logo")
                    val genreId = ch.optString("tv_genre_id")
                    val xmltv = ch.optString("xmltv_id")
                    
                    buildLiveChannelEntity(
                        endpoint, macAddress, sourceType, genreMap, chId, num, name, logo, genreId, cmdRaw, xmltv
                    )?.let { channels += it }
                }
                
                val totalItems = pageJson.optJSONObject("js")?.optInt("total_items", 0) ?: 0
                val maxPageItems = pageJson.optJSONObject("js")?.optInt("max_page_items", pageArr.length()) ?: pageArr.length()
                // Stops once page times page size reaches total_items: 250 items at 100 per page
                // stop after page 3. Without total_items, only an empty page or the 20-page cap
                // ends paging.
                if (totalItems > 0 && ((page * maxPageItems) >= totalItems)) break
                page += 1
            }
        } else {
            channels += streamedLiveChannels
        }

        // Whichever path ran, no live channels ends the sync with an exception and nothing is
        // returned.
        if (channels.isEmpty()) {
            throw IllegalStateException("Aucun canal Live TV récupéré sur le portail Stalker.")
        }

        // 3. Bulk EPG via the streaming parser
        runCatching {
            // Programs go straight into the shared list, so a parse error midway keeps the ones
            // already read.
            fetchBulkEpgStreaming(endpoint, macAddress, authToken, sourceType, programs)
        }

        // One timestamp is used for every synthetic VOD and series program, so they all share the
        // same window.
        val nowMs = System.currentTimeMillis()

        // 4. VOD catalogue, paged
        var vodIndex = 90001
        // vodIndex, starting at 90001, numbers VOD and then series entries in one running sequence
        // and stands in for missing ids. Series continue from where VOD stopped.
        runCatching {
            val vodCatMap = mutableMapOf<String, String>()
            val vodCatsJson = executeStalkerCall(endpoint, macAddress, authToken, "type=vod&action=get_categories")
            val vodCatsArr = vodCatsJson?.optJSONArray("js")
            if (vodCatsArr != null) {
                for (i in 0 until vodCatsArr.length()) {
                    val c = vodCatsArr.optJSONObject(i) ?: continue
                    val id = c.optString("id")
                    val title = c.optString("title")
                    if (id.isNotBlank() && title.isNotBlank() && title != "*") {
                        vodCatMap[id] = title
                    }
                }
            }

            var vodPage = 1
            // At most eight pages, requested sorted by added.
            while (vodPage <= MAX_VOD_PAGES) { // Bounded limits
                // Exceptions are not caught per page: one throw ends the whole VOD block, keeping
                // the entries already added.
                val pageJson = executeStalkerCall(
                    endpoint, macAddress, authToken, 
                    "type=vod&action=get_ordered_list&category=*&sortby=added&p=$vodPage"
                ) ?: break
                
                val pageArr = pageJson.optJSONObject("js")?.optJSONArray("data") ?: break
                if (pageArr.length() == 0) break
                
                for (i in 0 until pageArr.length()) {
                    val item = pageArr.optJSONObject(i) ?: continue
                    // A missing id falls back to the current vodIndex, which the same item then
                    // also takes as its channel number.
                    val vodId = item.optString("id").ifBlank { vodIndex.toString() }
                    val title = item.optString("name", "Film VOD $vodId").trim()
                    val catId = item.optString("category_id").ifBlank { item.optString("genre_id") }
                    val catName = vodCatMap[catId] ?: "Films VOD"
                    // is_series is accepted as 1 or "true"; such items are grouped as series and
                    // deferred with the series type.
                    val isSeriesObj = item.optInt("is_series", 0) == 1 || item.optString("is_series").equals("true", ignoreCase = true)
                    val groupTitle = if (isSeriesObj) "📺 Séries • $catName" else "🎬 VOD • $catName"
                    
                    val logo = absolutizePosterUrl(
                        endpoint,
                        item.optString("screenshot_uri").ifBlank { item.optString("logo") }
                    )
                    val rawCmd = item.optString("cmd").trim()
                    // On-demand items are never stored as direct URLs, because
                    // encodeDeferredStalkerUrl only shortcuts the itv type, so playback always
                    // goes through resolvePlayableUrl.
                    val deferredUrl = encodeDeferredStalkerUrl(
                        endpoint, macAddress, if (isSeriesObj) "series" else "vod", rawCmd, vodId
                    )
                    
                    // Synthetic EPG id so the VOD summary can be shown as a long-running program.
                    val syntheticEpgId = "stalker_vod_$vodId"
                    // protocol is set to HTTP directly rather than derived from the stalker-cmd
                    // URL, as it is for live channels.
                    channels += ChannelEntity(
                        channelId = "${sourceType.name}_stalker_vod_$vodId",
                        sourceType = sourceType,
                        epgChannelId = syntheticEpgId,
                        channelNumber = vodIndex++,
                        name = title,
                        logoUrl = logo,
                        groupTitle = groupTitle,
                        streamUrl = deferredUrl,
                        streamProtocol = StreamProtocol.HTTP,
                        userAgent = MAG_USER_AGENT
                    )
                    
                    // A value of "0" is treated the same as a missing one for year, rating and
                    // duration; the IMDb rating wins over the Kinopoisk one.
                    val year = item.optString("year").takeIf { it.isNotBlank() && it != "0" }
                    val rating = item.optString("rating_imdb").ifBlank { item.optString("rating_kinopoisk") }.takeIf { it.isNotBlank() && it != "0" }
                    val duration = item.optString("time").takeIf { it.isNotBlank() && it != "0" }
                    val descText = item.optString("description").trim()
                    
                    // Rating 7.5, time 120 and a description give "★ 7.5  ⏱ 120 min  ", then a
                    // newline and the description. With no facts and no description, the category
                    // fallback text is used.
                    val descParts = buildString {
                        if (year != null) append("Année : $year  ")
                        if (rating != null) append("★ $rating  ")
                        if (duration != null) append("⏱ $duration min  ")
                        if (descText.isNotBlank()) {
                            if (isNotEmpty()) append("\n")
                            append(descText)
                        }
                    }.ifBlank { "Contenu à la demande ($catName)" }
                    
                    // The synthetic program runs from one hour before sync until seven days after,
                    // so the summary shows as the current program for a week.
                    programs += EpgProgramEntity(
                        sourceType = sourceType,
                        epgChannelId = syntheticEpgId,
                        title = title,
                        description = descParts,
                        startTimeEpochMillis = nowMs - 3600_000L,
                        endTimeEpochMillis = nowMs + 604_800_000L
                    )
                }
                
                val totalItems = pageJson.optJSONObject("js")?.optInt("total_items", 0) ?: 0
                val maxPageItems = pageJson.optJSONObject("js")?.optInt("max_page_items", pageArr.length()) ?: pageArr.length()
                // The same stop rule as live paging: stop once page times page size reaches
                // total_items, or at MAX_VOD_PAGES.
                if (totalItems > 0 && ((vodPage * maxPageItems) >= totalItems)) break
                vodPage += 1
            }
        }

        // 5. Series catalogue, paged
        runCatching {
            // Series use their own category list. A failure anywhere in this block leaves the live
            // and VOD results untouched.
            val seriesCatMap = mutableMapOf<String, String>()
            val seriesCatsJson = executeStalkerCall(endpoint, macAddress, authToken, "type=series&action=get_categories")
            val seriesCatsArr = seriesCatsJson?.optJSONArray("js")
            if (seriesCatsArr != null) {
                for (i in 0 until seriesCatsArr.length()) {
                    val c = seriesCatsArr.optJSONObject(i) ?: continue
                    val id = c.optString("id")
                    val title = c.optString("title")
                    if (id.isNotBlank() && title.isNotBlank() && title != "*") {
                        seriesCatMap[id] = title
                    }
                }
            }

            var seriesPage = 1
            // At most four pages; channel numbers continue from vodIndex after the VOD entries.
            while (seriesPage <= MAX_SERIES_PAGES) { // Bounded limit
                val pageJson = executeStalkerCall(
                    endpoint, macAddress, authToken, 
                    "type=series&action=get_ordered_list&category=*&sortby=added&p=$seriesPage"
                ) ?: break
                
                val pageArr = pageJson.optJSONObject("js")?.optJSONArray("data") ?: break
                if (pageArr.length() == 0) break
                
                for (i in 0 until pageArr.length()) {
                    val item = pageArr.optJSONObject(i) ?: continue
                    // A missing id falls back to the shared vodIndex, as for VOD items.
                    val seriesId = item.optString("id").ifBlank { vodIndex.toString() }
                    val title = item.optString("name", "Série $seriesId").trim()
                    val catId = item.optString("category_id").ifBlank { item.optString("genre_id") }
                    val catName = seriesCatMap[catId] ?: "Séries"
                    
                    val logo = absolutizePosterUrl(
                        endpoint,
                        item.optString("screenshot_uri").ifBlank { item.optString("logo") }
                    )
                    val rawCmd = item.optString("cmd").trim()
                    // Series always defer with the series type, which resolvePlayableUrl maps to
                    // vod for create_link.
                    val deferredUrl = encodeDeferredStalkerUrl(endpoint, macAddress, "series", rawCmd, seriesId)
                    
                    val syntheticEpgId = "stalker_series_$seriesId"
                    // The series_ infix keeps a series and a VOD item that share a portal id from
                    // colliding.
                    channels += ChannelEntity(
                        channelId = "${sourceType.name}_stalker_series_$seriesId",
                        sourceType = sourceType,
                        epgChannelId = syntheticEpgId,
                        channelNumber = vodIndex++,
                        name = title,
                        logoUrl = logo,
                        groupTitle = "📺 Séries • $catName",
                        streamUrl = deferredUrl,
                        streamProtocol = StreamProtocol.HTTP,
                        userAgent = MAG_USER_AGENT
                    )
                    
                    // A blank description is replaced by a category-based placeholder, so every
                    // series gets a non-empty summary.
                    val descText = item.optString("description").trim().ifBlank { "Série à la demande ($catName)" }
                    programs += EpgProgramEntity(
                        sourceType = sourceType,
                        epgChannelId = syntheticEpgId,
                        title = title,
                        description = descText,
                        startTimeEpochMillis = nowMs - 3600_000L,
                        endTimeEpochMillis = nowMs + 604_800_000L
                    )
                }
                
                val totalItems = pageJson.optJSONObject("js")?.optInt("total_items", 0) ?: 0
                val maxPageItems = pageJson.optJSONObject("js")?.optInt("max_page_items", pageArr.length()) ?: pageArr.length()
                if (totalItems > 0 && ((seriesPage * maxPageItems) >= totalItems)) break
                seriesPage += 1
            }
        }

        // Live channels come first, then VOD, then series. Programs combine the bulk EPG with the
        // synthetic summaries in one list.
        return StalkerSyncResult(channels = channels, programs = programs)
    }
}
