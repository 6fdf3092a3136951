/*
 * Pairs a nullable EPG program with a length in milliseconds, compared by value.
 */
package com.calvivo.ui.screens.guide

import com.calvivo.data.local.db.entity.EpgProgramEntity

internal data class EpgTimelineSegment(
    val program: EpgProgramEntity?,
    val durationMs: Long,
)
