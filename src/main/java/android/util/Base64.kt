/*
 * Decodes Base64 text; DEFAULT, like Android's, tolerates line breaks, so the MIME decoder is used.
 */
package android.util

object Base64 {
    const val DEFAULT = 0

    @Suppress("UNUSED_PARAMETER")
    fun decode(str: String, flags: Int): ByteArray = java.util.Base64.getMimeDecoder().decode(str)
}
