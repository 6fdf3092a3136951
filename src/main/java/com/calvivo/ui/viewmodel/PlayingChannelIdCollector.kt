/*
 * Passes on the channel id of each upstream ChannelEntity only when its source type matches. A
 * null entity or another source's channel emits null.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType

import kotlinx.coroutines.flow.FlowCollector

internal class PlayingChannelIdCollector(private val collector: FlowCollector<String?>, private val sourceType: SourceType) : FlowCollector<ChannelEntity?> {
    override suspend fun emit(value: ChannelEntity?) {
        collector.emit(value?.takeIf { it.sourceType == sourceType }?.channelId)
    }
}
