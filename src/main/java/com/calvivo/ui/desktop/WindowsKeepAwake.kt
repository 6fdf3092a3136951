/*
 * Keeps Windows from sleeping or blanking the display while at least one caller holds a reference.
 * acquire and release count references under a lock. The first acquire sets the flags and starts a
 * 30 s heartbeat that reapplies them, and the last release cancels the heartbeat and clears the
 * flags. Native calls run in order on one daemon thread, and a shutdown hook clears the state on
 * exit.
 */
package com.calvivo.ui.desktop

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Windows-only keep-awake controller.
 */
object WindowsKeepAwake {
  private interface Kernel32 : StdCallLibrary {
    fun SetThreadExecutionState(esFlags: Int): Int
  }

  /**
   * Int.MIN_VALUE has only the high bit set; passed alone, it clears requirements set earlier.
   */
  private const val ES_CONTINUOUS = Int.MIN_VALUE
  private const val ES_SYSTEM_REQUIRED = 0x00000001
  private const val ES_DISPLAY_REQUIRED = 0x00000002
  private const val KEEP_AWAKE_FLAGS = ES_CONTINUOUS or ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED
  private const val HEARTBEAT_INTERVAL_SECONDS = 30L

  private val isWindows = System.getProperty("os.name").orEmpty().lowercase().contains("win")
  private val kernel32: Kernel32? by lazy {
    if (!isWindows) null else runCatching { Native.load("kernel32", Kernel32::class.java) }.getOrNull()
  }

  /**
   * SetThreadExecutionState acts on the calling thread, so setting and clearing the state must
   * both happen on this one thread.
   */
  private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "CalviVo-KeepAwake").apply { isDaemon = true }
  }
  private val lock = Any()
  private var refCount = 0
  private var heartbeatFuture: ScheduledFuture<*>? = null

  init {
    runCatching {
      Runtime.getRuntime().addShutdownHook(
        Thread({
          releaseAll()
        }, "CalviVo-KeepAwake-Shutdown"),
      )
    }
  }

  fun isActive(): Boolean = synchronized(lock) { refCount > 0 }

  fun acquire() {
    synchronized(lock) {
      refCount += 1
      if (refCount == 1) {
        executor.execute { applyState(KEEP_AWAKE_FLAGS) }
        heartbeatFuture?.cancel(false)
        heartbeatFuture = executor.scheduleAtFixedRate(
          { applyState(KEEP_AWAKE_FLAGS) },
          HEARTBEAT_INTERVAL_SECONDS,
          HEARTBEAT_INTERVAL_SECONDS,
          TimeUnit.SECONDS,
        )
      }
    }
  }

  fun release() {
    synchronized(lock) {
      // An unmatched release does nothing and keeps the count at zero.
      if (refCount <= 0) {
        refCount = 0
        return
      }
      refCount -= 1
      if (refCount == 0) {
        heartbeatFuture?.cancel(false)
        heartbeatFuture = null
        executor.execute { applyState(ES_CONTINUOUS) }
      }
    }
  }

  fun releaseAll() {
    synchronized(lock) {
      refCount = 0
      heartbeatFuture?.cancel(false)
      heartbeatFuture = null
      executor.execute { applyState(ES_CONTINUOUS) }
    }
  }

  private fun applyState(flags: Int) {
    // On other systems, or when kernel32 failed to load, this does nothing.
    if (!isWindows) return
    runCatching { kernel32?.SetThreadExecutionState(flags) }
  }
}
