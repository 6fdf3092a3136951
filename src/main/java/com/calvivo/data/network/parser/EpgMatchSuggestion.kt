package com.calvivo.data.network.parser

import com.calvivo.data.local.db.entity.ChannelEntity

/** Una sugerencia de match EPG con su score. */
data class EpgMatchSuggestion(
    val ersatzChannel: ChannelEntity,
    val matchedXmlChannel: XmlTvChannelInfo?,
    val score: Int,
    val isMontrealBoosted: Boolean,
    val confirmed: Boolean,
    /** Si true, el match se eligió manualmente. */
    val isManualOverride: Boolean = false
)
