/*
 * Stores one guide programme per row in the Room table epg_programs, linked to a channel only by
 * equal sourceType and epgChannelId values, with no foreign key.
 */
package com.calvivo.data.local.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.calvivo.domain.model.SourceType

/**
 * Indices suit one channel's programmes within a time range, or filtering by end time with or
 * without a source.
 */
@Entity(
    tableName = "epg_programs",
    indices = [
        Index(value = ["sourceType", "epgChannelId", "startTimeEpochMillis", "endTimeEpochMillis"]),
        Index(value = ["sourceType", "endTimeEpochMillis"]),
        Index(value = ["endTimeEpochMillis"])
    ]
)
/**
 * Leaving id at 0 makes Room generate the key on insert.
 */
data class EpgProgramEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val sourceType: SourceType,
    val epgChannelId: String,
    val title: String,
    val subtitle: String? = null,
    val description: String? = null,
    val category: String? = null,
    val iconUrl: String? = null,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long
)
