/*
 * Delegate that returns the channel rows stored for one source via
 * ChannelDaoImpl.queryChannelsBySource.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType

internal fun getChannelsBySource(
    channelDaoImpl: ChannelDaoImpl,
    sourceType: SourceType,
): List<ChannelEntity> = channelDaoImpl.queryChannelsBySource(sourceType)
