/*
 * The two device fields LicenseRepository joins into the device name the licence server sees:
 * the operating system as maker, the computer's name as model.
 */
package android.os

import java.net.InetAddress

object Build {
    @JvmField val MANUFACTURER: String? = System.getProperty("os.name")

    /** COMPUTERNAME on Windows, otherwise the host name. */
    @JvmField val MODEL: String? = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
}
