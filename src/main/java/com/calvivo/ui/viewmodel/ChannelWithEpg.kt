/*
 * Bundles a channel with its current and next guide entries, either possibly null, and a list of
 * window programmes.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity

data class ChannelWithEpg(
    val channel: ChannelEntity,
    val currentProgram: EpgProgramEntity?,
    val nextProgram: EpgProgramEntity?,
    val windowPrograms: List<EpgProgramEntity>
)
