/*
 * A playback failure with a media3 error code. errorCodeName gives the code's constant name, or
 * "invalid error code" for a code not listed here.
 */
package androidx.media3.common

open class PlaybackException(
    message: String?,
    cause: Throwable?,
    val errorCode: Int,
) : Exception(message, cause) {
    val errorCodeName: String
        get() = when (errorCode) {
            ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED"
            ERROR_CODE_DECODING_FAILED -> "ERROR_CODE_DECODING_FAILED"
            ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
            else -> "invalid error code"
        }

    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_DECODER_INIT_FAILED = 4001
        const val ERROR_CODE_DECODING_FAILED = 4003
        const val ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005
    }
}
