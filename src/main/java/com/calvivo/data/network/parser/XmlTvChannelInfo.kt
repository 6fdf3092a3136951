/*
 * XMLTV channel data; primaryName is the first non-blank display name, falling back to id.
 */
package com.calvivo.data.network.parser

data class XmlTvChannelInfo(
    val id: String,
    val displayNames: List<String>,
    val iconUrl: String? = null
) {
    val primaryName: String
        get() = displayNames.firstOrNull { it.isNotBlank() } ?: id
}
