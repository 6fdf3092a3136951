/*
 * Draws the frames of a PlayerView's player on a Compose Canvas instead of embedding the view. The
 * view is built once, update runs on every recomposition, and the latest frame from the player's
 * frameFlow is scaled to fit and centred on black; with no player or no frame, only the black box
 * shows.
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.media3.ui.PlayerView
import kotlin.math.roundToInt

/**
 * 用 Compose Canvas 渲染 PlayerView 画面。
 *
 * factory 调用一次建立 PlayerView（内部 player），update 每次重组时调用。
 */
@Composable
fun <T : PlayerView> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = {},
) {
    val ctx = LocalContext.current
    // remember keeps factory from running again on recomposition, so update always receives the
    // same view.
    val view = remember { factory(ctx) }
    update(view)
    // Read after update, so a player set inside update is picked up.
    val player = view.player
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        // collectAsState triggers recomposition whenever frameFlow emits a new frame.
        val frame = if (player != null) player.frameFlow.collectAsState().value else null
        frame?.let { f ->
            Canvas(modifier = Modifier.fillMaxSize()) {
                val bmp = f.bitmap
                val bw = bmp.width
                val bh = bmp.height
                // Guards the divisions below and skips drawing into an empty canvas.
                if (bw <= 0 || bh <= 0 || size.width <= 0 || size.height <= 0) return@Canvas
                // contentScale = Fit（ContentScale.Fit 对等）：等比缩放装入 Canvas，居中
                val scale = minOf(size.width / bw, size.height / bh)
                // Example: a 1920x1080 bitmap in a 1000x1000 canvas gives scale ≈0.5208, dw=1000,
                // dh=563; coerceAtLeast keeps tiny results at least 1.
                val dw = (bw * scale).roundToInt().coerceAtLeast(1)
                val dh = (bh * scale).roundToInt().coerceAtLeast(1)
                // Continuing the example, dx=0 and dy=(1000-563)/2=218.5, which rounds to 219.
                val dx = ((size.width - dw) / 2f).roundToInt()
                val dy = ((size.height - dh) / 2f).roundToInt()
                // Any exception thrown while drawing is swallowed, so that frame is skipped and
                // nothing propagates.
                runCatching {
                    drawImage(
                        image = bmp,
                        srcOffset = IntOffset.Zero,
                        srcSize = IntSize(bw, bh),
                        dstOffset = IntOffset(dx, dy),
                        dstSize = IntSize(dw, dh),
                        filterQuality = FilterQuality.Low,
                    )
                }
            }
        }
    }
}
