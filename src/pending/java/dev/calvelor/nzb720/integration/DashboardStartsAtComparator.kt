package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCalendarEntry

/**
 * Orders entries by startsAt ascending; compareValues puts null start times first.
 */
class DashboardStartsAtComparator<T : DashboardCalendarEntry> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.startsAt, b.startsAt)
}
