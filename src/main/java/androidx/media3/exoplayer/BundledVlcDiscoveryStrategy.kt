/*
 * Points vlcj's native discovery at one directory, which counts as found only when both Windows
 * VLC DLLs are in it; the found and plugin-path callbacks always accept.
 */
package androidx.media3.exoplayer

import java.io.File
import uk.co.caprica.vlcj.factory.discovery.strategy.NativeDiscoveryStrategy

internal class BundledVlcDiscoveryStrategy(
    private val dir: File,
) : NativeDiscoveryStrategy {
    override fun supported(): Boolean =
        File(dir, "libvlc.dll").exists() &&
            File(dir, "libvlccore.dll").exists()

    override fun discover(): String? = if (supported()) dir.absolutePath else null

    override fun onFound(path: String): Boolean = true

    override fun onSetPluginPath(path: String): Boolean = true
}
