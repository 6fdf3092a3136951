/*
 * Finds and loads the native VLC libraries once per process. It tries a VLC folder bundled with
 * the app first, then standard Windows install folders or, on Linux, the system's library folder,
 * then vlcj's default discovery.
 * ensureInitialized checks a flag, then checks it again under the object's lock, so the search
 * runs at most once. Every later call returns the cached isAvailable result, including false.
 */
package androidx.media3.exoplayer

import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.factory.discovery.strategy.NativeDiscoveryStrategy
import uk.co.caprica.vlcj.support.Info

internal object DesktopLibVlcInitializer {
    private val initialized = AtomicBoolean(false)
    @Volatile
    var isAvailable: Boolean = false
        private set

    /**
     * List order sets priority; the resources entry is dropped when its property is unset, and the
     * working directory falls back to ".".
     */
    private fun bundledVlcCandidates(): List<File> =
        listOfNotNull(
            System.getProperty("compose.application.resources.dir")?.let { File(it, "vlc") },
            File(System.getProperty("user.dir") ?: ".", "vlc"),
            File(System.getProperty("user.dir") ?: ".", "packaging/resources/windows/vlc"),
        )

    fun ensureInitialized(): Boolean {
        if (initialized.get()) return isAvailable
        synchronized(this) {
            // Checked again inside the lock so a thread that waited here does not repeat the
            // search.
            if (initialized.get()) return isAvailable

            runCatching {
                Info.getInstance()

                val bundled = bundledVlcCandidates().firstOrNull {
                    BundledVlcDiscoveryStrategy(it).supported()
                }
                if (bundled != null) {
                    NativeLibrary.addSearchPath("libvlc", bundled.absolutePath)
                    NativeLibrary.addSearchPath("libvlccore", bundled.absolutePath)
                    isAvailable = NativeDiscovery(BundledVlcDiscoveryStrategy(bundled)).discover()
                }

                // Reached when no bundled folder qualified or its discovery returned false.
                if (!isAvailable) {
                    val candidateDirs = listOf(
                        File("C:\\Program Files\\VideoLAN\\VLC"),
                        File("C:\\Program Files (x86)\\VideoLAN\\VLC"),
                        File(System.getenv("ProgramFiles") ?: "C:\\Program Files", "VideoLAN\\VLC"),
                    )
                    for (dir in candidateDirs) {
                        if (dir.exists() && File(dir, "libvlc.dll").exists()) {
                            NativeLibrary.addSearchPath("libvlc", dir.absolutePath)
                            NativeLibrary.addSearchPath("libvlccore", dir.absolutePath)
                            System.setProperty("jna.library.path", dir.absolutePath)
                            break
                        }
                    }
                    // On Linux, JNA's own search finds the system's libvlc, also in a multiarch
                    // folder such as /usr/lib/aarch64-linux-gnu that vlcj does not list.
                    if (Platform.isLinux()) runCatching {
                        System.setProperty("jna.library.path", NativeLibrary.getInstance("vlc").file.parent)
                    }
                    // Default discovery runs even when no install folder matched; when one did, it
                    // can use the search paths and library path set above.
                    isAvailable = NativeDiscovery().discover()
                }
            }.onFailure {
                // Any throw during the search marks VLC unavailable instead of reaching the
                // caller.
                isAvailable = false
            }

            // Set after a failure too, so a missing VLC is never searched for again.
            initialized.set(true)
            return isAvailable
        }
    }
}
