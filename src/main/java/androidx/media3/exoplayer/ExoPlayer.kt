/*
 * Plays a media item through LibVLC behind an ExoPlayer-style API and turns each decoded frame
 * into a Compose bitmap. VLC's format callback fixes the frame size. Its render callback copies
 * each BGRA frame into one of three rotating Skia bitmaps and publishes it on frameFlow. VLC
 * events are mapped to the state codes 1 to 4 through updateState, which writes the fields at once
 * and posts listener callbacks on the main dispatcher. Control calls run on ioScope, so they
 * return before VLC acts. The expected order is setMediaItem, prepare, then play or pause, with
 * release last.
 */
package androidx.media3.exoplayer

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.CallbackVideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurfaceAdapters
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Backend utilisant LibVLC (bindings vlcj).
 *
 * L'image est extraite en RV32 (BGRA) puis affichée dans Compose — vidéo uniquement, sans window VLC.
 * Requiert VLC 64-bit installé (ex. `C:\Program Files\VideoLAN\VLC`).
 */
@Suppress("unused")
class ExoPlayer(
    private val srtLatencyProvider: () -> Int,
    private val userAgentProvider: () -> String?,
    private val preferSoftwareDecoder: Boolean,
) {
    /**
     * The generation number rises with every published frame, so two snapshots still differ when
     * the pool hands back the same underlying Bitmap every third frame.
     */
    data class FrameSnapshot(
        val bitmap: ImageBitmap,
        val generation: Int,
    )

    /**
     * Listener callbacks are posted here so they arrive on the main thread. The SupervisorJob
     * keeps one failing callback from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Blocking vlcj control calls are launched here, off the caller's thread.
     * They run one at a time, in the order they were made.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * A copy-on-write list lets callbacks iterate while other threads add or remove listeners.
     */
    internal val listeners = CopyOnWriteArrayList<Player.Listener>()

    private var currentMediaItem: MediaItem? = null
    @Volatile var playWhenReady: Boolean = true
    // 1 = idle, 2 = buffering, 3 = ready, 4 = ended
    @Volatile var playbackState: Int = Player.STATE_IDLE
        private set
    @Volatile var isPlaying: Boolean = false
        private set
    @Volatile var currentPosition: Long = 0L
        private set
    @Volatile var duration: Long = 0L
        private set

    /**
     * Set by the buffer format callback and cleared by setMediaItem, so it is null until the first
     * format of the current item arrives.
     */
    @Volatile var videoFormat: VideoFormat? = null
        private set
    /**
     * Counts only frames that reached frameFlow. setMediaItem resets it to zero.
     */
    val videoDecoderCounters: DecoderCounters = DecoderCounters()

    private val _frameFlow = MutableStateFlow<FrameSnapshot?>(null)
    val frameFlow: StateFlow<FrameSnapshot?> = _frameFlow.asStateFlow()
    private val frameGeneration = AtomicInteger(0)

    /**
     * Both stay null when LibVLC is unavailable or setup throws. release also sets them back to
     * null.
     */
    private var vlcFactory: MediaPlayerFactory? = null
    private var vlcPlayer: EmbeddedMediaPlayer? = null

    /**
     * The pixel buffer, the bitmap pool and its size fields are only touched inside renderLock in
     * the render callback.
     */
    private var pixelBuffer = ByteArray(0)
    private val bitmapPool = arrayOfNulls<Bitmap>(3)
    private var poolIndex = 0
    private var skiaWidth = 0
    private var skiaHeight = 0
    private val renderLock = Any()

    init {
        initVlcIfPossible()
    }

    /**
     * Any exception is swallowed by runCatching. The factory and player are stored only on the
     * last lines, so a partial failure leaves both null and prepare reports the error.
     */
    private fun initVlcIfPossible() {
        if (!DesktopLibVlcInitializer.ensureInitialized()) return

        runCatching {
            val args = mutableListOf(
                "--no-video-title-show",
                "--quiet",
                "--no-stats",
                "--network-caching=1500",
                "--live-caching=1500",
            )
            if (preferSoftwareDecoder) args += "--avcodec-hw=none"

            val factory = MediaPlayerFactory(args)
            val player = factory.mediaPlayers().newEmbeddedMediaPlayer()

            val bufferFormatCallback = object : BufferFormatCallbackAdapter() {
                override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
                    // Sizes are raised to at least 16, so a source that reports 0x0 gets a 16x16
                    // RV32 buffer.
                    val w = sourceWidth.coerceAtLeast(16)
                    val h = sourceHeight.coerceAtLeast(16)
                    videoFormat = VideoFormat(w, h)
                    return RV32BufferFormat(w, h)
                }

                override fun allocatedBuffers(buffers: Array<ByteBuffer>) = Unit
            }

            // Runs on a VLC thread once per decoded frame.
            val renderCallback = RenderCallback { _: MediaPlayer, nativeBuffers: Array<ByteBuffer>, bufferFormat: BufferFormat ->
                val w = bufferFormat.width
                val h = bufferFormat.height
                if (w <= 0 || h <= 0 || nativeBuffers.isEmpty()) return@RenderCallback

                val buf = nativeBuffers[0]
                // RV32 uses 4 bytes per pixel, so a 1920x1080 frame needs 8,294,400 bytes.
                val byteLen = w * h * 4

                synchronized(renderLock) {
                    // The array is reallocated only when the frame size changes, not on every
                    // frame.
                    if (pixelBuffer.size != byteLen) pixelBuffer = ByteArray(byteLen)
                    buf.rewind()
                    // A native buffer shorter than one full frame drops that frame.
                    if (buf.remaining() < byteLen) return@RenderCallback
                    buf.get(pixelBuffer, 0, byteLen)

                    // Rotating pool of bitmaps, reallocated when the frame size changes.
                    if (skiaWidth != w || skiaHeight != h || bitmapPool.any { it == null }) {
                        val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                        for (i in bitmapPool.indices) {
                            val bmp = Bitmap()
                            if (!bmp.allocPixels(info)) return@RenderCallback
                            bitmapPool[i] = bmp
                        }
                        skiaWidth = w
                        skiaHeight = h
                    }

                    // The index moves before use, so frames cycle through slots 1, 2, 0. A bitmap
                    // just published is not rewritten until two more frames arrive.
                    poolIndex = (poolIndex + 1) % bitmapPool.size
                    val bmp = bitmapPool[poolIndex] ?: return@RenderCallback
                    // Row stride is w * 4. A false result or an exception skips the frame without
                    // publishing.
                    val installed = runCatching { bmp.installPixels(bmp.imageInfo, pixelBuffer, w * 4) }.getOrDefault(false)
                    if (!installed) return@RenderCallback
                    bmp.notifyPixelsChanged()

                    videoDecoderCounters.renderedOutputBufferCount += 1
                    // StateFlow keeps only the latest value, so a slow collector skips frames
                    // rather than queueing them.
                    _frameFlow.value = FrameSnapshot(
                        bitmap = bmp.asComposeImageBitmap(),
                        generation = frameGeneration.incrementAndGet(),
                    )
                }
            }

            val surface = CallbackVideoSurface(
                bufferFormatCallback,
                renderCallback,
                true,
                VideoSurfaceAdapters.getVideoSurfaceAdapter(),
            )
            player.videoSurface().set(surface)

            player.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
                override fun opening(mediaPlayer: MediaPlayer) {
                    updateState(Player.STATE_BUFFERING, false)
                }

                // At 100% cache the state becomes ready, and isPlaying is read from VLC,
                // defaulting to true if that read fails. Lower cache only drops to buffering when
                // not already ready, so dips during playback do not flip the state back.
                override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) {
                    if (newCache >= 100f) {
                        updateState(Player.STATE_READY, runCatching { mediaPlayer.status().isPlaying }.getOrDefault(true))
                    } else if (playbackState != Player.STATE_READY) {
                        updateState(Player.STATE_BUFFERING, false)
                    }
                }

                override fun playing(mediaPlayer: MediaPlayer) {
                    val len = runCatching { mediaPlayer.status().length() }.getOrDefault(0L)
                    if (len > 0L) duration = len
                    updateState(Player.STATE_READY, true)
                }

                override fun paused(mediaPlayer: MediaPlayer) {
                    // The state code stays as it is and only isPlaying turns false.
                    updateState(playbackState, false)
                }

                override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
                    currentPosition = newTime.coerceAtLeast(0L)
                    // Any time tick while not ready forces ready and playing, for example after
                    // buffering or after the ended state.
                    if (playbackState != Player.STATE_READY) updateState(Player.STATE_READY, true)
                }

                override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
                    if (newLength > 0L) duration = newLength
                }

                override fun finished(mediaPlayer: MediaPlayer) {
                    updateState(Player.STATE_ENDED, false)
                }

                // Only an error is reported here. playbackState is left unchanged.
                override fun error(mediaPlayer: MediaPlayer) {
                    notifyError(
                        PlaybackException(
                            "Flux vidéo indisponible ou interrompu",
                            null,
                            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                        )
                    )
                }
            })

            vlcFactory = factory
            vlcPlayer = player
        }
    }

    /**
     * Changes are detected before the fields are written, so the getters see new values at once.
     * Only the changed callbacks fire, with the captured values: going from (3, true) to a pause
     * sends only onIsPlayingChanged(false).
     */
    private fun updateState(state: Int, playing: Boolean) {
        val stChanged = this.playbackState != state
        val pChanged = this.isPlaying != playing
        this.playbackState = state
        this.isPlaying = playing
        scope.launch {
            if (stChanged) listeners.forEach { it.onPlaybackStateChanged(state) }
            if (pChanged) listeners.forEach { it.onIsPlayingChanged(playing) }
        }
    }

    internal fun notifyError(err: PlaybackException) {
        // isPlaying is cleared here without an onIsPlayingChanged callback.
        isPlaying = false
        scope.launch { listeners.forEach { it.onPlayerError(err) } }
    }

    /**
     * Duration stays 0 until VLC reports a length, so even a file counts as live and not seekable
     * until then.
     */
    val isCurrentMediaItemLive: Boolean get() = duration <= 0L
    val isCurrentMediaItemSeekable: Boolean get() = duration > 0L

    fun addListener(listener: Player.Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    /**
     * Only local state is reset. VLC keeps playing the old item until prepare is called.
     */
    fun setMediaItem(item: MediaItem) {
        currentMediaItem = item
        currentPosition = 0L
        duration = 0L
        videoFormat = null
        videoDecoderCounters.renderedOutputBufferCount = 0
    }

    fun clearMediaItems() {
        // prepare then returns silently, because no item is set.
        currentMediaItem = null
    }

    fun prepare() {
        // With no item, prepare does nothing. With no VLC player, it reports an error and the
        // state stays unchanged.
        val item = currentMediaItem ?: return
        val player = vlcPlayer
        if (player == null) {
            notifyError(
                PlaybackException(
                    "VLC 64-bit (LibVLC) non détecté sur ce PC. Installez VLC Media Player (C:\\Program Files\\VideoLAN\\VLC).",
                    null,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                )
            )
            return
        }
        updateState(Player.STATE_BUFFERING, false)

        val ua = userAgentProvider()?.takeIf { it.isNotBlank() }
        val srtLatency = srtLatencyProvider().coerceIn(100, 5000)
        val options = ArrayList<String>()
        if (preferSoftwareDecoder) options += ":avcodec-hw=none"
        ua?.let { options += ":http-user-agent=$it" }
        if (item.uri.startsWith("srt://", ignoreCase = true)) {
            options += ":network-caching=$srtLatency"
        } else {
            options += ":network-caching=1500"
        }
        // The "http" prefix also matches https URIs.
        if (item.uri.startsWith("http", ignoreCase = true)) options += ":http-reconnect"

        ioScope.launch {
            runCatching {
                // The previous media is stopped before the new one starts. A false return or a
                // thrown exception becomes a listener error.
                player.controls().stop()
                val started = player.media().play(item.uri, *options.toTypedArray())
                if (!started) {
                    notifyError(
                        PlaybackException(
                            "Impossible d'ouvrir le flux : ${item.uri}",
                            null,
                            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                        )
                    )
                }
            }.onFailure { e ->
                notifyError(
                    PlaybackException(
                        e.localizedMessage ?: "Erreur d'ouverture du flux",
                        e,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    )
                )
            }
        }
    }

    /**
     * This and the following controls only queue the VLC call. Failures are swallowed, and nothing
     * happens when no player exists.
     */
    fun play() {
        playWhenReady = true
        ioScope.launch { runCatching { vlcPlayer?.controls()?.play() } }
    }

    fun pause() {
        playWhenReady = false
        ioScope.launch { runCatching { vlcPlayer?.controls()?.setPause(true) } }
    }

    fun stop() {
        playWhenReady = false
        // Idle and not playing at once, and listeners hear of both.
        updateState(Player.STATE_IDLE, false)
        ioScope.launch { runCatching { vlcPlayer?.controls()?.stop() } }
    }

    fun seekTo(positionMs: Long) {
        val target = positionMs.coerceAtLeast(0L)
        // The position is updated before VLC seeks, so currentPosition returns the target right
        // away. Negative values become 0.
        currentPosition = target
        ioScope.launch { runCatching { vlcPlayer?.controls()?.setTime(target) } }
    }

    fun release() {
        listeners.clear()
        val p = vlcPlayer
        val f = vlcFactory
        // The fields are cleared first, so later control calls find no player and do nothing.
        vlcPlayer = null
        vlcFactory = null
        ioScope.launch {
            runCatching { p?.controls()?.stop() }
            runCatching { p?.release() }
            runCatching { f?.release() }
            // ioScope cancels itself only after the native stop and release calls have run inside
            // it. scope is cancelled at once, which drops any pending listener posts.
            ioScope.cancel()
        }
        scope.cancel()
    }
}
