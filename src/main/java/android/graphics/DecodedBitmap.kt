/*
 * Holds a Skia image and hands it to Compose as an ImageBitmap whenever asked.
 */
package android.graphics

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Wrapper around a decoded Skia `Image`. `BitmapFactory.decodeByteArray` returns this; callers call
 * `.asImageBitmap()` to get a Compose `ImageBitmap`.
 */
class DecodedBitmap(private val skiaImage: Image) {
    /**
     * Converts on every call; nothing is cached.
     */
    fun asImageBitmap(): ImageBitmap = skiaImage.toComposeImageBitmap()
}
