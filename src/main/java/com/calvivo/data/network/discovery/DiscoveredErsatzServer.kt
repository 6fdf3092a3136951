package com.calvivo.data.network.discovery

/**
 * Resultado de descubrimiento de un servidor Ersatz en la red local.
 */
data class DiscoveredErsatzServer(
    val host: String,           // IP, ej. "192.168.1.105"
    val port: Int = ErsatzTvDiscoveryClient.ERSATZ_PORT,
    val m3uUrl: String = "http://$host:$port/iptv/channels.m3u",
    val xmlTvUrl: String = "http://$host:$port/iptv/xmltv.xml"
)
