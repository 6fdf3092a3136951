package android.net

import java.net.InetAddress

/** Shim for `android.net.LinkAddress`. */
class LinkAddress(val address: InetAddress, val prefixLength: Int = 24)
