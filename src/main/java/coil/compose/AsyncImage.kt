/*
 * Shows an image for a model turned into a trimmed string key, taken from DesktopImageCache memory
 * at once or loaded asynchronously. Both the image state and the failure flag are remembered per
 * key, so a new model resets them. The effect fills one or the other, and the final branch order
 * prefers the image, then the error painter, then the placeholder.
 */
package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

/**
 * Desktop async image loader backed by [DesktopImageCache].
 */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholder: Painter? = null,
    error: Painter? = null,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // A null model and a blank string both become empty, which the effect treats as a failure.
    val uri = model?.toString()?.trim().orEmpty()
    // A memory hit renders on the first composition without waiting for the effect.
    var painterBitmap by remember(uri) { mutableStateOf(if (uri.isNotEmpty()) DesktopImageCache.getMemory(uri) else null) }
    var failed by remember(uri) { mutableStateOf(false) }

    LaunchedEffect(uri) {
        if (uri.isEmpty()) {
            failed = true
            return@LaunchedEffect
        }
        // Skips loading when the memory lookup already produced an image.
        if (painterBitmap != null) return@LaunchedEffect
        val loaded = DesktopImageCache.load(uri)
        // A null result marks the key as failed.
        if (loaded != null) painterBitmap = loaded else failed = true
    }

    val bmp = painterBitmap
    when {
        bmp != null ->
            Image(
                bitmap = bmp,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = contentScale,
            )
        // Failure without an error painter falls through to the placeholder, or else to an empty
        // Box that keeps the modifier's size.
        failed && error != null ->
            Image(
                painter = error,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = contentScale,
            )
        placeholder != null ->
            Image(
                painter = placeholder,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = contentScale,
            )
        else -> Box(modifier)
    }
}
