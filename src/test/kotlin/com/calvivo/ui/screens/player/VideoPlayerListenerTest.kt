/*
 * Drives VideoPlayerListener and loadAndPlayChannel, reading results from Compose mutable states
 * that the listener writes. The desktop ExoPlayer plays through LibVLC, and the tests pin LibVLC
 * to "searched, not found" by reflection before each test, restoring it afterwards. Some tests
 * call the listener's callbacks directly to step through retry counting. Others go through the
 * player, then flush the Swing event queue with an empty invokeAndWait before asserting, so that
 * queued listener work has run.
 */
package com.calvivo.ui.screens.player

import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DesktopLibVlcInitializer
import androidx.media3.exoplayer.ExoPlayer
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.StreamProtocol
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class VideoPlayerListenerTest {
    /**
     * These states are the listener's outputs and inputs. They are fresh for each test instance,
     * so each test starts from these initial values.
     */
    private val isBuffering = mutableStateOf(false)
    private val playbackError = mutableStateOf<String?>(null)
    private val vodCompleted = mutableStateOf(false)
    private val retryAttempt = mutableStateOf(0)
    private val isExoPlaying = mutableStateOf(true)
    private val totalDurationMs = mutableStateOf(-1L)
    private val currentIsVod = mutableStateOf(false)
    private val showOsd = mutableStateOf(false)
    private val reconnectGeneration = mutableStateOf(0)
    private val forceSoftwareDecoder = mutableStateOf(false)
    /**
     * Created in withoutLibVlc, after LibVLC has been marked unavailable.
     */
    private lateinit var player: ExoPlayer

    // The initializer searches once per process and caches the result: these tests start from
    // "searched, not found", whether or not this machine has LibVLC, and restore the cache after.
    private val searched = DesktopLibVlcInitializer::class.java.getDeclaredField("initialized")
        .apply { isAccessible = true }.get(null) as AtomicBoolean
    /**
     * A Field handle for the static isAvailable flag; setBoolean(null, …) writes it without an
     * instance.
     */
    private val available = DesktopLibVlcInitializer::class.java.getDeclaredField("isAvailable")
        .apply { isAccessible = true }
    /**
     * Captured when the test instance is built, before withoutLibVlc overwrites both values, so
     * restore can put them back.
     */
    private val cached = searched.get() to DesktopLibVlcInitializer.isAvailable

    @BeforeEach
    fun withoutLibVlc() {
        searched.set(true)
        available.setBoolean(null, false)
        player = ExoPlayer({ 1000 }, { null }, false)
    }

    @AfterEach
    fun restore() {
        // The player is released before the LibVLC cache is restored.
        player.release()
        searched.set(cached.first)
        available.setBoolean(null, cached.second)
    }

    private fun listener(maxAutoRetries: Int) = VideoPlayerListener(
        player, maxAutoRetries, isBuffering, playbackError, vodCompleted, retryAttempt, isExoPlaying,
        totalDurationMs, currentIsVod, showOsd, reconnectGeneration, forceSoftwareDecoder,
    )

    @Test
    fun `without LibVLC prepare reports its message, shown after the retries without a decoder switch`() {
        // With zero retries allowed, the first error goes straight to playbackError.
        player.addListener(listener(maxAutoRetries = 0))
        player.setMediaItem(MediaItem.Builder().setUri("http://127.0.0.1:9/live.ts").setMediaId("c1").build())
        player.prepare()
        SwingUtilities.invokeAndWait {}
        // The shown message has the form "error code name: message", here the LibVLC-missing text.
        assertTrue(playbackError.value!!.startsWith("ERROR_CODE_IO_UNSPECIFIED: VLC 64-bit (LibVLC) non détecté"))
        // Only a decoding failure switches decoders, so an I/O error leaves forceSoftwareDecoder
        // off.
        assertFalse(forceSoftwareDecoder.value)
        assertTrue(showOsd.value)
        assertFalse(isBuffering.value)
    }

    @Test
    fun `a decoder failure first switches to software decoding, later ones count as retries`() {
        // With one retry allowed, errors go in this order. The first decoding failure only
        // switches to software decoding. The second uses the single retry and bumps
        // reconnectGeneration. The third exceeds the limit and shows the error without
        // reconnecting.
        val l = listener(maxAutoRetries = 1)
        val err = PlaybackException("codec", null, PlaybackException.ERROR_CODE_DECODING_FAILED)
        l.onPlayerError(err)
        assertTrue(forceSoftwareDecoder.value)
        assertEquals(0, retryAttempt.value)
        assertEquals(0, reconnectGeneration.value)
        l.onPlayerError(err)
        assertEquals(1, retryAttempt.value)
        assertEquals(1, reconnectGeneration.value)
        assertNull(playbackError.value)
        l.onPlayerError(err)
        assertEquals("ERROR_CODE_DECODING_FAILED: codec", playbackError.value)
        assertEquals(1, reconnectGeneration.value)
    }

    @Test
    fun `errors reconnect up to the limit and READY starts the count again`() {
        val l = listener(maxAutoRetries = 2)
        // The exception has no message, so the shown text falls back to "Flux indisponible" after
        // the code name.
        val err = PlaybackException(null, null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        // Two errors use both retries. Each bumps reconnectGeneration and leaves the view
        // buffering.
        repeat(2) { l.onPlayerError(err) }
        assertEquals(2, reconnectGeneration.value)
        assertTrue(isBuffering.value)
        // READY resets the retry count and buffering. It also takes isExoPlaying and
        // totalDurationMs from the player, which is neither playing nor holding media here.
        l.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(0, retryAttempt.value)
        assertFalse(isBuffering.value)
        assertFalse(isExoPlaying.value)
        assertEquals(0L, totalDurationMs.value)
        // After the reset, the next error is retry 1 again (generation 3). Then comes retry 2
        // (generation 4), and the fifth error exceeds the limit, leaving the generation at 4.
        l.onPlayerError(err)
        assertEquals(3, reconnectGeneration.value)
        l.onPlayerError(err)
        l.onPlayerError(err)
        assertEquals("ERROR_CODE_IO_UNSPECIFIED: Flux indisponible", playbackError.value)
        assertEquals(4, reconnectGeneration.value)
    }

    @Test
    fun `an ended live stream reconnects, an ended VOD completes`() {
        val l = listener(maxAutoRetries = 3)
        // A live stream (currentIsVod false) that ends is treated as a retry: one reconnect,
        // retryAttempt 1.
        l.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(1, reconnectGeneration.value)
        assertEquals(1, retryAttempt.value)
        assertFalse(vodCompleted.value)
        currentIsVod.value = true
        // A VOD that ends is marked completed and shows the OSD, with no further reconnect.
        l.onPlaybackStateChanged(Player.STATE_ENDED)
        assertTrue(vodCompleted.value)
        assertTrue(showOsd.value)
        assertEquals(1, reconnectGeneration.value)
    }

    @Test
    fun `stopping a playing stream tells the listener it no longer plays`() {
        // The listener is attached to the player here, so its callbacks come from the player
        // itself.
        player.addListener(listener(maxAutoRetries = 3))
        // The state VLC's playing event leaves behind.
        ExoPlayer::class.java.getDeclaredMethod("updateState", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(player, Player.STATE_READY, true)
        // Lets the player's queued listener calls run on the Swing thread before the playing state
        // is read.
        SwingUtilities.invokeAndWait {}
        assertTrue(isExoPlaying.value)
        // stop() moves the player to IDLE, and the listener sees that it no longer plays.
        player.stop()
        SwingUtilities.invokeAndWait {}
        assertFalse(isExoPlaying.value)
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun `a stream URL the resolver refuses shows its message and stops buffering`() {
        // Outputs specific to loadAndPlayChannel: the channel it ends up playing and whether a URL
        // resolution is in progress.
        val resolved = mutableStateOf<ChannelEntity?>(null)
        val resolving = mutableStateOf(false)
        val channel = ChannelEntity("c1", SourceType.MANUAL, "e1", 1, "Un", null, "News", "", StreamProtocol.HTTP)
        runBlocking {
            // The resolver lambda throws, so its message becomes playbackError. Buffering and
            // resolving are cleared, and no channel is recorded as resolved.
            loadAndPlayChannel(
                { throw IllegalStateException("Source révoquée") }, player, resolved, retryAttempt, playbackError,
                resolving, mutableStateOf(null), isBuffering, showOsd, channel,
            )
        }
        assertEquals("Source révoquée", playbackError.value)
        assertFalse(isBuffering.value)
        assertFalse(resolving.value)
        assertTrue(showOsd.value)
        assertNull(resolved.value)
    }
}
