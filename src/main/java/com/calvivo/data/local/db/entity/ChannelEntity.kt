/*
 * Maps one playable channel per source to a row of the Room table channels, holding its stream
 * address, protocol and EPG link.
 */
package com.calvivo.data.local.db.entity

import androidx.room.Entity
import androidx.room.Index
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.StreamProtocol

/**
 * channelId alone need not be unique: the same id under two sourceTypes makes two rows, and every
 * index starts with sourceType.
 */
@Entity(
    tableName = "channels",
    primaryKeys = ["channelId", "sourceType"],
    indices = [
        Index(value = ["sourceType", "channelNumber"]),
        Index(value = ["sourceType", "groupTitle"]),
        Index(value = ["sourceType", "isFavorite"])
    ]
)
data class ChannelEntity(
    val channelId: String,
    val sourceType: SourceType,
    val epgChannelId: String,
    val channelNumber: Int?,
    val name: String,
    val logoUrl: String?,
    val groupTitle: String,
    val streamUrl: String,
    val streamProtocol: StreamProtocol,
    val userAgent: String? = null,
    val isFavorite: Boolean = false
)
