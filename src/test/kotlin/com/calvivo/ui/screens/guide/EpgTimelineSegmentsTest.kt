package com.calvivo.ui.screens.guide

import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// How EpgThreeHourTimelineBar cuts a channel's programmes into bars and gaps over its window.
class EpgTimelineSegmentsTest {
    private val min = 60_000L
    private fun program(title: String, startMin: Long, endMin: Long) =
        EpgProgramEntity(sourceType = SourceType.ERSATZ_TV, epgChannelId = "c", title = title,
            startTimeEpochMillis = startMin * min, endTimeEpochMillis = endMin * min)

    @Test
    fun programmesAreClippedToTheWindowAndGapsFillTheRest() {
        val a = program("A", -20, 30)   // started before the window
        val b = program("B", 60, 100)   // after a 30-minute gap
        val c = program("C", 90, 200)   // overlaps B, ends after the window
        val segments = epgTimelineSegments(listOf(c, a, b), 0, 180 * min)
        assertEquals(
            listOf("A" to 30L, null to 30L, "B" to 40L, "C" to 80L),
            segments.map { it.program?.title to it.durationMs / min }
        )
        // The bars of a window that ends before C's end still add up to the window.
        val early = epgTimelineSegments(listOf(a, b), 0, 180 * min)
        assertEquals(listOf("A", null, "B", null), early.map { it.program?.title })
        assertEquals(180 * min, early.sumOf { it.durationMs })
    }

    @Test
    fun nothingInTheWindowGivesNoSegments() {
        // The bar then shows its empty label; a programme ending exactly at the start is outside.
        assertTrue(epgTimelineSegments(listOf(program("old", -60, 0), program("later", 180, 240)), 0, 180 * min).isEmpty())
    }
}
