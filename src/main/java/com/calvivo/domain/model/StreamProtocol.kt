/*
 * The transport of a channel's stream, stored by name with each channel. fromUrl accepts any text,
 * including custom schemes such as stalker-cmd://, and falls back to HTTP.
 */
package com.calvivo.domain.model

enum class StreamProtocol {
    HTTP,
    MPEG_TS;

    companion object {
        /** A path ending in .ts (before any query) is MPEG_TS; anything else is HTTP. */
        fun fromUrl(url: String): StreamProtocol =
            if (url.substringBefore('?').trim().endsWith(".ts", ignoreCase = true)) MPEG_TS else HTTP
    }
}
