/*
 * Comparator that sorts timeline events newest first and breaks timestamp ties by remote event id.
 */
package dev.calvelor.nzb720.core.model

import kotlin.comparisons.compareValues

object TimelineOrdering : Comparator<TimelineEvent> {
    override fun compare(left: TimelineEvent, right: TimelineEvent): Int {
        // Operands are swapped so later instants sort first.
        val byTime = right.eventAt.compareTo(left.eventAt)
        if (byTime != 0) return byTime
        val leftNumeric = left.remoteEventId?.toLongOrNull()
        val rightNumeric = right.remoteEventId?.toLongOrNull()
        // Two numeric ids compare as numbers, so "10" precedes "9". Otherwise the ids compare as
        // strings, descending, so "9" precedes "10", and null ids sort last.
        return if (leftNumeric != null && rightNumeric != null) rightNumeric.compareTo(leftNumeric) else
            compareValues(right.remoteEventId, left.remoteEventId)
    }
}
