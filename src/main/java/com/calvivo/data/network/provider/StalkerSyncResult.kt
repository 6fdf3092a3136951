/*
 * Holds channel entities and EPG program entities together as one value, so both lists can be
 * passed on at once.
 */
package com.calvivo.data.network.provider

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity

data class StalkerSyncResult(
    val channels: List<ChannelEntity>,
    val programs: List<EpgProgramEntity>
)
