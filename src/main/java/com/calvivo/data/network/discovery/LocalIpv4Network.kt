package com.calvivo.data.network.discovery

/** Red IPv4 local: IP y longitud del prefijo. */
data class LocalIpv4Network(
    val ip: String,          // ej. "192.168.1.23"
    val prefixLength: Int    // ej. 24
)
