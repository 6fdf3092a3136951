/*
 * Wraps another channel comparator and falls back to case-insensitive name order only when that
 * comparator returns 0.
 */
package com.calvivo.data.repository

import com.calvivo.data.local.db.entity.ChannelEntity

internal class ThenByNameComparator(
    private val previous: Comparator<ChannelEntity>
) : Comparator<ChannelEntity> {
    override fun compare(a: ChannelEntity, b: ChannelEntity): Int {
        val result = previous.compare(a, b)
        if (result != 0) return result
        // lowercase() ignores the device locale, so names differing only in case compare equal.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
