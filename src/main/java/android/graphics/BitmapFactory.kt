/*
 * Decodes an encoded image byte range through Skia into a DecodedBitmap, returning null on any
 * failure.
 */
package android.graphics

import org.jetbrains.skia.Image

/** Minimal replacement for `android.graphics.BitmapFactory` — only `decodeByteArray` is needed. */
object BitmapFactory {
    fun decodeByteArray(data: ByteArray, offset: Int, length: Int): DecodedBitmap? =
        runCatching {
            // Skips copying when the range spans the whole array.
            val slice = if (offset == 0 && length == data.size) data
                        else data.copyOfRange(offset, offset + length)
            DecodedBitmap(Image.makeFromEncoded(slice))
        }.getOrNull()
}
