package android.net

import java.net.InetAddress

/** Shim for `android.net.RouteInfo`. */
class RouteInfo(val gateway: InetAddress?)
