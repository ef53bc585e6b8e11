/*
 * Compares any dashboard calendar entry subtype by its sort time, so lists of entries can be put
 * in chronological order.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCalendarEntry

/**
 * Orders entries by sortTime ascending.
 */
class DashboardStartsAtComparator<T : DashboardCalendarEntry> : Comparator<T> {
    /**
     * With compareValues, a null sortTime sorts before any non-null one.
     */
    override fun compare(a: T, b: T): Int = compareValues(a.sortTime, b.sortTime)
}
