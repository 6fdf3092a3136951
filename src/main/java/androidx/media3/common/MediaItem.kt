/*
 * Immutable media description built through a fluent Builder; each setter returns the same builder
 * for chaining, and build snapshots the current fields.
 */
package androidx.media3.common

class MediaItem(
    val uri: String,
    val mediaId: String,
    val mimeType: String?
) {
    class Builder {
        /**
         * Unset uri and mediaId stay empty strings, because build performs no validation.
         */
        private var uri: String = ""
        private var mediaId: String = ""
        private var mimeType: String? = null

        fun setUri(uri: String): Builder {
            this.uri = uri
            return this
        }

        fun setMediaId(mediaId: String): Builder {
            this.mediaId = mediaId
            return this
        }

        fun setMimeType(mimeType: String?): Builder {
            this.mimeType = mimeType
            return this
        }

        fun build(): MediaItem {
            return MediaItem(uri, mediaId, mimeType)
        }
    }
}
