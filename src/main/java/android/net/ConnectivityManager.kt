/*
 * Reports no network: activeNetwork is always null and link-properties lookups return null.
 */
package android.net

/**
 * Desktop stub for `ConnectivityManager`. Reports no active network and no link properties.
 */
class ConnectivityManager {
    var activeNetwork: Any? = null
        private set
    @Suppress("UNUSED_PARAMETER")
    fun getLinkProperties(network: Any?): LinkProperties? = null
}
