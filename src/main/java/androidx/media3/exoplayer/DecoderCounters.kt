/*
 * Holds a rendered output buffer count that other threads can read.
 */
package androidx.media3.exoplayer

class DecoderCounters {
    @Volatile var renderedOutputBufferCount: Int = 0
}
