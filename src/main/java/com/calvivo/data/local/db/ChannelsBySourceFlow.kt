/*
 * Adapts a Long change-signal flow into a flow of channel lists for one source type. Each collect
 * call subscribes upstream with its own ChannelsBySourceCollector, so concurrent collectors each
 * run their own queries.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelsBySourceFlow(
    private val upstream: Flow<Long>,
    private val channelDao: ChannelDaoImpl,
    private val sourceType: SourceType
) : Flow<List<ChannelEntity>> {

    override suspend fun collect(collector: FlowCollector<List<ChannelEntity>>) {
        upstream.collect(
            ChannelsBySourceCollector(
                downstream = collector,
                channelDao = channelDao,
                sourceType = sourceType
            )
        )
    }
}
