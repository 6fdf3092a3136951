/*
 * Re-reads the whole channel list for one source type through ChannelDaoImpl whenever upstream
 * signals a change. It forwards each list downstream.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelsBySourceCollector(
    private val downstream: FlowCollector<List<ChannelEntity>>,
    private val channelDao: ChannelDaoImpl,
    private val sourceType: SourceType
) : FlowCollector<Long> {

    // The upstream value only signals a change; the channels are queried again each time.
    override suspend fun emit(value: Long) {
        // No lock is taken in this class itself.
        downstream.emit(channelDao.queryChannelsBySource(sourceType))
    }
}
