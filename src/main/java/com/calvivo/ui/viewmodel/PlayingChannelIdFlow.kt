/*
 * Maps a nullable ChannelEntity flow to channel ids for one source type by handing each collection
 * to PlayingChannelIdCollector, and nothing runs until it is collected.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlayingChannelIdFlow(private val upstream: Flow<ChannelEntity?>, private val sourceType: SourceType) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(PlayingChannelIdCollector(collector, sourceType))
    }
}
