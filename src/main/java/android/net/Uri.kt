/*
 * Wraps trimmed URI text, built only through parse, and derives scheme, host, port and query
 * values on every read, trying java.net.URI first and string splitting second.
 */
package android.net

import java.net.URI
import java.net.URLDecoder

/** Minimal replacement for `android.net.Uri`. */
class Uri private constructor(private val raw: String) {

    /**
     * Prefers the text before "://", else the text before the first colon; e.g. "mailto:x" gives
     * "mailto", and text without a colon gives null.
     */
    val scheme: String?
        get() = raw.substringBefore("://", "").takeIf { it.isNotBlank() && raw.contains("://") }
               ?: raw.substringBefore(":", "").takeIf { it.isNotBlank() && raw.contains(":") }

    // Falls back to manual authority parsing when java.net.URI cannot provide a host.
    val host: String?
        get() = runCatching { URI(raw).host }.getOrNull()
            ?: runCatching {
                // Cuts off the path, query, fragment and port to leave the host, e.g. "a.com:80/x"
                // gives "a.com".
                val afterScheme = if (raw.contains("://")) raw.substringAfter("://") else raw
                afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
                    .substringBefore(':')
                    .takeIf { it.isNotBlank() }
            }.getOrNull()

    // Falls back to manual authority parsing when java.net.URI reports no port; -1 if none found.
    val port: Int
        get() = runCatching { URI(raw).port }.getOrNull()
            ?.takeIf { it > 0 }
            ?: runCatching {
                val afterScheme = if (raw.contains("://")) raw.substringAfter("://") else raw
                val authority = afterScheme
                    .substringBefore('/').substringBefore('?').substringBefore('#')
                // A missing or non-numeric value after the last colon yields -1.
                if (authority.contains(':')) authority.substringAfterLast(':').toIntOrNull() ?: -1
                else -1
            }.getOrDefault(-1)

    /**
     * Returns the decoded value of the first parameter whose decoded name equals key; a name
     * without '=' yields an empty string, and no match yields null.
     */
    fun getQueryParameter(key: String): String? {
        val queryPart = raw.substringAfter("?", "").substringBefore("#")
        if (queryPart.isEmpty()) return null
        return queryPart.split("&").firstNotNullOfOrNull { param ->
            val idx = param.indexOf('=')
            val k = if (idx >= 0) param.substring(0, idx) else param
            val v = if (idx >= 0) param.substring(idx + 1) else ""
            // Malformed percent escapes fall back to the undecoded text.
            if (runCatching { URLDecoder.decode(k, "UTF-8") }.getOrDefault(k) == key)
                runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
            else null
        }
    }

    override fun toString() = raw
    override fun equals(other: Any?) = other is Uri && other.raw == raw
    override fun hashCode() = raw.hashCode()

    companion object {
        fun parse(uriString: String): Uri = Uri(uriString.trim())
    }
}
