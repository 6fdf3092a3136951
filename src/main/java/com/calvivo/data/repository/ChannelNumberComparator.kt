/*
 * Compares channels by ascending channel number; ties, including every pair of unnumbered
 * channels, return 0 so a wrapping comparator can decide.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.db.entity.ChannelEntity

// Channels without a number sort last.
internal class ChannelNumberComparator : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity): Int {
        // A real channel number equal to Int.MAX_VALUE ties with a missing one.
        val numA = a.channelNumber ?: Int.MAX_VALUE
        val numB = b.channelNumber ?: Int.MAX_VALUE
        return compareValues(numA, numB)
    }
}
