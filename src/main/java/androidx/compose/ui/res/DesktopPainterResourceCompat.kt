/*
 * Resolves a numeric drawable id to a classpath image, decodes it with Skia once per file name,
 * and returns a painter that is rebuilt only when the bitmap changes.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.calvivo.R
import org.jetbrains.skia.Image

/**
 * Desktop stub for `painterResource(R.drawable.xxx)`.
 * Tries to load a matching resource from the desktop classpath (resources directory).
 * Gives an empty painter if the resource doesn't exist or doesn't decode.
 */
@Composable
fun painterResource(id: Int): Painter {
    // Map drawable ids to resource names for lookup
    val resourceName = when (id) {
        // Any id other than 1, 2 or 3 falls back to the square logo.
        R.drawable.nttv_logo_square -> "nttv_logo_square.png"
        R.drawable.nttv_logo_banner -> "nttv_logo_banner.png"
        R.drawable.tv_banner -> "tv_banner.png"
        else -> "nttv_logo_square.png"
    }

    val bitmap = remember(resourceName) {
        val classLoader = Thread.currentThread().contextClassLoader
        // The context class loader is tried first, with no leading slash; if it is null or finds
        // nothing, the path is resolved absolutely through R's class.
        val resourceStream = classLoader?.getResourceAsStream(resourceName)
            ?: R::class.java.getResourceAsStream("/$resourceName")
            
        // use closes the stream after reading; a missing or undecodable resource yields null.
        val data = resourceStream?.use { it.readBytes() }
        data?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
    }

    return remember(bitmap) { bitmap?.let { BitmapPainter(it) } ?: ColorPainter(Color.Transparent) }
}
