/*
 * Channel rows per source: live lists and counts, batch writes, the favourite flag, and a source's
 * replacement that keeps its favourites.
 */
package com.calvivo.data.local.db.dao

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.domain.model.SourceType
import kotlinx.coroutines.flow.Flow

interface ChannelDao {
    fun observeChannelsBySource(sourceType: SourceType): Flow<List<ChannelEntity>>

    suspend fun getChannelsBySource(sourceType: SourceType): List<ChannelEntity>

    suspend fun getFavoriteChannelIds(sourceType: SourceType): List<String>

    fun observeChannelCount(sourceType: SourceType): Flow<Int>

    suspend fun insertChannels(channels: List<ChannelEntity>)

    suspend fun replaceChannelsPreservingFavorites(sourceType: SourceType, newChannels: List<ChannelEntity>)

    suspend fun deleteChannelsBySource(sourceType: SourceType)

    suspend fun setFavorite(channelId: String, sourceType: SourceType, isFavorite: Boolean)
}
