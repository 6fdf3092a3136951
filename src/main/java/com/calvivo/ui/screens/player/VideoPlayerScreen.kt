/*
 * The full-window player. It resolves the chosen channel's URL and plays it through the LibVLC
 * ExoPlayer, with an OSD, a channel drawer showing each channel's timeline, zapping, play/pause,
 * seek in VOD, favourite and info keys, a retry after an error and the ways back to the guide. The
 * cursor hides after a few idle seconds and the screen is kept awake while playing.
 */
package com.calvivo.ui.screens.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.ui.components.HybridButton
import com.calvivo.ui.desktop.LocalDesktopWindowControls
import com.calvivo.ui.desktop.LocalDesktopWindowScope
import com.calvivo.ui.desktop.WindowsKeepAwake
import com.calvivo.ui.desktop.applyWindowCursor
import com.calvivo.ui.desktop.rememberBlankAwtCursor
import com.calvivo.ui.theme.DiviniBgDeep
import com.calvivo.ui.theme.DiviniCyan
import com.calvivo.ui.viewmodel.ChannelWithEpg
import com.calvivo.ui.viewmodel.ContentCategoryFilter
import com.calvivo.ui.viewmodel.detectContentCategory
import java.awt.Cursor
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This limit goes to VideoPlayerListener, which decides when to raise the reconnect generation.
 */
private const val MAX_AUTO_RETRIES = 3
/**
 * Rewind and fast-forward move the playhead by this step, and only for VOD content.
 */
private const val SEEK_STEP_MS = 10_000L
/**
 * This is the same half-hour unit as the guide, so the drawer's window lines up with the guide's
 * at offset 0.
 */
private const val HALF_HOUR_MS = 30 * 60_000L

/**
 * Resolves the channel's URL and starts it. A failed lookup (a revoked source throws, for example)
 * shows its message with the OSD and stops the buffering indicator. retryAttempt is left to the
 * listener, which resets it once playback is READY.
 */
internal suspend fun loadAndPlayChannel(
    resolveStreamUrl: suspend (ChannelEntity) -> String,
    exoPlayer: ExoPlayer,
    resolvedChannel: MutableState<ChannelEntity?>,
    retryAttempt: MutableState<Int>,
    playbackError: MutableState<String?>,
    isResolvingLink: MutableState<Boolean>,
    activeUserAgent: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    showOsd: MutableState<Boolean>,
    channel: ChannelEntity,
) {
    // The flags are set before the suspend call, so the spinner shows while the URL is being
    // resolved and any old error disappears.
    isResolvingLink.value = true
    playbackError.value = null
    isBuffering.value = true
    // The user agent is stored before prepare, so the player's userAgentProvider already returns
    // this channel's value when the stream opens.
    activeUserAgent.value = channel.userAgent
    val url = try {
        resolveStreamUrl(channel)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // When the exception has no message, the fixed "Flux indisponible" text is shown instead.
        playbackError.value = e.localizedMessage ?: "Flux indisponible"
        isBuffering.value = false
        isResolvingLink.value = false
        showOsd.value = true
        return
    }
    // resolvedChannel is set only after a successful lookup; the ON_START handler uses it to
    // decide whether to resume.
    resolvedChannel.value = channel
    // The media id carries the channel id, which ties the loaded item to its channel.
    exoPlayer.setMediaItem(MediaItem.Builder().setUri(url).setMediaId(channel.channelId).build())
    exoPlayer.prepare()
    exoPlayer.play()
    showOsd.value = true
    isResolvingLink.value = false
}

/**
 * channelsWithEpg is the playing guide's list shown in the drawer; onFocusChannel takes a channel
 * id. Keys arrive as Android codes through DesktopKeyEventBridge; Escape reaches BackHandler.
 */
@Composable
fun VideoPlayerScreen(
    channel: ChannelEntity,
    channelsWithEpg: List<ChannelWithEpg>,
    nowMillis: Long,
    srtLatencyMs: Int,
    resolveStreamUrl: suspend (ChannelEntity) -> String,
    onSelectChannel: (ChannelEntity) -> Unit,
    onFocusChannel: (String) -> Unit,
    onToggleFavorite: (ChannelEntity) -> Unit,
    onZap: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val resolvedChannel = remember { mutableStateOf<ChannelEntity?>(null) }
    // The listener and the restart helper share this count; this screen only creates it.
    val retryAttempt = remember { mutableStateOf(0) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val isResolvingLink = remember { mutableStateOf(false) }
    val activeUserAgent = remember { mutableStateOf<String?>(null) }
    val isBuffering = remember { mutableStateOf(true) }
    val showOsd = remember { mutableStateOf(true) }
    val vodCompleted = remember { mutableStateOf(false) }
    val isExoPlaying = remember { mutableStateOf(false) }
    val totalDurationMs = remember { mutableStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val reconnectGeneration = remember { mutableStateOf(0) }
    val forceSoftwareDecoder = remember { mutableStateOf(false) }
    val showDrawer = remember { mutableStateOf(false) }
    // The drawer starts with the playing channel highlighted; the drawer items update this state.
    val highlightedChannelId = remember { mutableStateOf<String?>(channel.channelId) }
    val isCursorHidden = remember { mutableStateOf(false) }
    val mouseActivityTick = remember { mutableIntStateOf(0) }
    // The effects and providers that live long read these wrappers, so they always see the latest
    // channel, VOD flag and latency without being restarted.
    val currentChannel = rememberUpdatedState(channel)
    // Any category other than LIVE counts as VOD, which enables seeking and the "▶ VOD" status.
    val currentIsVod = rememberUpdatedState(channel.detectContentCategory() != ContentCategoryFilter.LIVE)
    val srtLatency = rememberUpdatedState(srtLatencyMs)
    val scope = rememberCoroutineScope()
    val controls = LocalDesktopWindowControls.current
    val windowScope = LocalDesktopWindowScope.current
    val focusManager = LocalFocusManager.current
    val rootFocusRequester = remember { FocusRequester() }
    val drawerFocusRequester = remember { FocusRequester() }
    val drawerListState = rememberLazyListState()
    val timeFormatter = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // A decoder failure sets forceSoftwareDecoder, which builds a new player that decodes in software.
    val exoPlayer = remember(forceSoftwareDecoder.value) {
        // The providers read state each time they are called, so a latency or user agent change
        // needs no new player; only the decoder choice does.
        ExoPlayer(
            srtLatencyProvider = { srtLatency.value },
            userAgentProvider = { activeUserAgent.value },
            preferSoftwareDecoder = forceSoftwareDecoder.value,
        )
    }
    // The listener is attached to each new player; the returned disposable runs when the player is
    // replaced or the screen leaves composition.
    DisposableEffect(exoPlayer) {
        val listener = VideoPlayerListener(
            exoPlayer, MAX_AUTO_RETRIES, isBuffering, playbackError, vodCompleted, retryAttempt, isExoPlaying,
            totalDurationMs, currentIsVod, showOsd, reconnectGeneration, forceSoftwareDecoder,
        )
        exoPlayer.addListener(listener)
        PlayerListenerDisposable(exoPlayer, listener)
    }
    // This is one entry point for the first start, reconnects and the Retry button; it reads the
    // channel through currentChannel.
    val restart: suspend () -> Unit = {
        restartChannelPlayback(
            exoPlayer, currentChannel, resolveStreamUrl, resolvedChannel, retryAttempt, playbackError,
            isResolvingLink, activeUserAgent, isBuffering, showOsd,
        )
    }
    // Keyed by id, not by the entity: a favourite toggle hands in a new copy of the same channel.
    // The previous stream stops first, so its events cannot hide an error of the new channel.
    LaunchedEffect(channel.channelId, channel.sourceType, exoPlayer) {
        // The end-of-VOD flag is cleared before loading, so a new channel never starts with the
        // "Fin" status.
        vodCompleted.value = false
        restart()
    }
    // The listener asks for a reconnect by raising the generation.
    LaunchedEffect(reconnectGeneration.value) {
        // Generation 0 is the initial value, so nothing restarts on entry. Each raise cancels a
        // pending wait and starts a new 1.5 s delay before restarting.
        if (reconnectGeneration.value > 0) {
            delay(1_500L)
            restart()
        }
    }

    // The keep-awake effect is keyed on playing rather than on the player, so it is acquired again
    // each time playback resumes.
    val keepAwake = isExoPlaying.value
    DisposableEffect(keepAwake) {
        if (keepAwake) WindowsKeepAwake.acquire()
        KeepScreenAwakeDisposable(keepAwake)
    }
    // On desktop ON_PAUSE comes with a mere loss of focus, so playback follows ON_STOP/ON_START.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, exoPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) exoPlayer.pause()
            // It resumes only once a channel has resolved, so returning to the app does not start
            // a player that has no media.
            if (event == Lifecycle.Event.ON_START && resolvedChannel.value != null) exoPlayer.play()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    val blankCursor = rememberBlankAwtCursor()
    // Each change of the tick cancels the previous countdown, so the cursor hides after 3 s with
    // no tick.
    LaunchedEffect(mouseActivityTick.intValue) {
        delay(3_000L)
        isCursorHidden.value = true
    }
    LaunchedEffect(isCursorHidden.value) {
        // windowScope can be null, in which case the window passed on is null as well.
        applyWindowCursor(windowScope?.window, if (isCursorHidden.value) blankCursor else Cursor.getDefaultCursor())
    }
    DisposableEffect(windowScope) { CursorResetDisposable(windowScope) }

    LaunchedEffect(showOsd.value, exoPlayer) {
        while (showOsd.value) {
            // Position is polled once a second and only while the OSD is shown; the loop ends once
            // it is hidden.
            positionMs.longValue = exoPlayer.currentPosition
            delay(1_000L)
        }
    }
    // The OSD stays while an error shows or the drawer is open, and otherwise hides after 5 s.
    LaunchedEffect(showOsd.value, showDrawer.value, playbackError.value, channel.channelId) {
        // The channel id is a key, so zapping restarts the 5 s countdown while the OSD is shown.
        if (showOsd.value && !showDrawer.value && playbackError.value == null) {
            delay(5_000L)
            showOsd.value = false
        }
    }
    // The root box takes focus on entry so that the key handler below receives key events.
    LaunchedEffect(Unit) { rootFocusRequester.requestFocus() }
    LaunchedEffect(showDrawer.value) {
        if (showDrawer.value) {
            // The list scrolls to the playing channel, or to the top when it is not in the list
            // (index -1 becomes 0).
            drawerListState.scrollToItem(channelsWithEpg.indexOfFirst { it.channel.channelId == channel.channelId }.coerceAtLeast(0))
            // Waiting one frame lets the scrolled item compose and attach its focus requester
            // before it is asked for focus.
            withFrameNanos { }
            // requestFocus throws if no composed item holds the requester, so a failure is ignored
            // rather than crashing.
            runCatching { drawerFocusRequester.requestFocus() }
        } else {
            // Closing the drawer hands focus back to the root so the player keys work again.
            runCatching { rootFocusRequester.requestFocus() }
        }
    }
    // Back first closes an open drawer; only a second Back leaves the player.
    BackHandler { if (showDrawer.value) showDrawer.value = false else onClose() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                val native: Any = event.awtEventOrNull ?: return@onPreviewKeyEvent false
                val code = native.keyCode
                when {
                    // Only key-down events are handled; every other action is passed on
                    // unconsumed.
                    native.action != ANDROID_KEY_ACTION_DOWN -> false
                    // With the drawer open, Up/Down move in the list and Enter picks the focused card.
                    showDrawer.value && code == ANDROID_KEYCODE_ENTER -> false
                    showDrawer.value && (code == ANDROID_KEYCODE_DPAD_UP || code == ANDROID_KEYCODE_DPAD_DOWN) ->
                        focusManager.moveFocus(if (code == ANDROID_KEYCODE_DPAD_UP) FocusDirection.Up else FocusDirection.Down)
                    // Without the drawer, D-pad Up acts like Channel Up: onZap(1). Down mirrors it
                    // with onZap(-1).
                    code == ANDROID_KEYCODE_CHANNEL_UP || code == ANDROID_KEYCODE_DPAD_UP -> { onZap(1); true }
                    code == ANDROID_KEYCODE_CHANNEL_DOWN || code == ANDROID_KEYCODE_DPAD_DOWN -> { onZap(-1); true }
                    // Enter or Left opens the drawer, and Right closes it; both keys are always
                    // consumed.
                    code == ANDROID_KEYCODE_ENTER || code == ANDROID_KEYCODE_DPAD_LEFT -> { showDrawer.value = true; true }
                    code == ANDROID_KEYCODE_DPAD_RIGHT -> { showDrawer.value = false; true }
                    code == ANDROID_KEYCODE_MEDIA_PLAY_PAUSE -> {
                        // The key toggles on the player's current state and then shows the OSD so
                        // the new Pause or play status is visible.
                        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                        showOsd.value = true
                        true
                    }
                    code == ANDROID_KEYCODE_MEDIA_REWIND || code == ANDROID_KEYCODE_MEDIA_FAST_FORWARD -> {
                        // For live channels the seek keys are still consumed but do nothing.
                        if (currentIsVod.value) {
                            exoPlayer.seekTo(exoPlayer.currentPosition + if (code == ANDROID_KEYCODE_MEDIA_FAST_FORWARD) SEEK_STEP_MS else -SEEK_STEP_MS)
                            showOsd.value = true
                        }
                        true
                    }
                    // This toggles the channel as passed in; the OSD star updates when a new copy
                    // arrives.
                    code == ANDROID_KEYCODE_BOOKMARK -> { onToggleFavorite(channel); true }
                    // Info only toggles the OSD; the timer above hides it again 5 s after it is
                    // shown.
                    code == ANDROID_KEYCODE_INFO -> { showOsd.value = !showOsd.value; true }
                    else -> false
                }
            }
            .pointerInput(Unit) { awaitPointerEventScope { watchCursorActivity(isCursorHidden, mouseActivityTick) } }
            .pointerInput(Unit) {
                detectTapGestures {
                    // A tap anywhere toggles the drawer and always brings back the OSD.
                    showDrawer.value = !showDrawer.value
                    showOsd.value = true
                }
            }
    ) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT } },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = exoPlayer },
        )
        // The spinner covers both the URL lookup and buffering, and gives way to the error panel
        // when one is shown.
        if ((isBuffering.value || isResolvingLink.value) && playbackError.value == null) {
            CircularProgressIndicator(color = DiviniCyan, modifier = Modifier.align(Alignment.Center))
        }
        if (showOsd.value) {
            // The title comes from the drawer's list; a channel missing from it falls back to its
            // group title.
            val program = channelsWithEpg.firstOrNull { it.channel.channelId == channel.channelId }?.currentProgram
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .pointerInput(Unit, IgnoreTapHandler)
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HybridButton(onClick = onClose, content = VideoPlayerScreenSingletons.closeLabel)
                Column(Modifier.weight(1f)) {
                    Text(
                        listOfNotNull(channel.channelNumber?.toString(), channel.name, if (channel.isFavorite) "★" else null).joinToString("  "),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The status is chosen in order: finished VOD, then paused, then VOD playing,
                    // then live.
                    val status = when {
                        vodCompleted.value -> "■ Fin"
                        !isExoPlaying.value -> "Pause"
                        currentIsVod.value -> "▶ VOD"
                        else -> "● LIVE"
                    }
                    // Position and duration appear only once the duration is known and above zero.
                    val time = if (totalDurationMs.value > 0) " ${clock(positionMs.longValue)} / ${clock(totalDurationMs.value)}" else ""
                    Text("$status$time  ${program?.title ?: channel.groupTitle}", color = Color(0xFF94A3B8), fontSize = 13.sp)
                }
                HybridButton(onClick = controls.minimizeWindow, content = VideoPlayerScreenSingletons.reduceIcon)
                HybridButton(
                    onClick = controls.closeApp,
                    containerColor = Color(0xFF991B1B),
                    focusedBackgroundColor = Color(0xFFDC2626),
                    content = VideoPlayerScreenSingletons.closeAppIcon,
                )
            }
        }
        playbackError.value?.let { error ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(DiviniBgDeep.copy(alpha = 0.92f), RoundedCornerShape(12.dp))
                    .pointerInput(Unit, IgnoreTapHandler)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(error, color = Color.White, fontSize = 15.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Retry runs the same restart as a reconnect, in the screen's coroutine scope.
                    HybridButton(onClick = { scope.launch { restart() } }, content = VideoPlayerScreenSingletons.retryButtonLabel)
                    HybridButton(onClick = onClose, content = VideoPlayerScreenSingletons.backToGuideLabel)
                }
            }
        }
        if (showDrawer.value) {
            // The drawer always shows the unshifted window starting at the current half-hour; it
            // has no offset controls.
            val windowStart = nowMillis - nowMillis % HALF_HOUR_MS
            val drawerItem = PlayerChannelDrawerItem(
                channelsWithEpg, channel.channelId, channelsWithEpg.indexOfFirst { it.channel.channelId == channel.channelId },
                drawerFocusRequester, highlightedChannelId, onSelectChannel, onFocusChannel, onToggleFavorite,
                windowStart, windowStart + 6 * HALF_HOUR_MS, nowMillis, timeFormatter,
            )
            LazyColumn(
                state = drawerListState,
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.85f)
                    .padding(top = 72.dp)
                    .background(DiviniBgDeep.copy(alpha = 0.9f))
                    .pointerInput(Unit, IgnoreTapHandler),
            ) {
                // Keys are channel ids, so the list must not contain the same channel twice.
                items(channelsWithEpg.size, key = { channelsWithEpg[it].channel.channelId }) { index ->
                    with(drawerItem) { invoke(index) }
                }
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours: 3,725,000 ms gives 62 minutes and 5 seconds, shown as
 * "62:05".
 */
private fun clock(ms: Long) = "%d:%02d".format(ms / 60_000L, ms / 1_000L % 60)
