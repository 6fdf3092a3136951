package android.net

/** Shim for `android.net.LinkProperties`. */
class LinkProperties(
    val linkAddresses: List<LinkAddress> = emptyList(),
    val routes: List<RouteInfo> = emptyList(),
)
