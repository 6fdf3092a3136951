package com.calvivo.data.network.discovery

/** Un chunk del escaneo de subred. */
data class SubnetScanChunk(
    val cidrLabel: String,
    val rangeLabel: String,
    val candidateIps: List<String>
)
