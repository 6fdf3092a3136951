/*
 * Holds channel entities and metadataPrograms together as one value; equality and hashing depend
 * on the contents of both lists.
 */
package com.calvivo.data.network.provider

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity

data class XtreamSyncResult(
    val channels: List<ChannelEntity>,
    val metadataPrograms: List<EpgProgramEntity>
)
