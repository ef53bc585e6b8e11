/*
 * Orders calendar entries by startsAt, earliest first; compareValues puts a null startsAt before
 * any non-null one.
 */
package dev.calvelor.nzb720.features.library

import kotlin.comparisons.compareValues

private class CalendarStartsAtComparator : Comparator<ArrCalendarEntry> {
    override fun compare(a: ArrCalendarEntry, b: ArrCalendarEntry): Int =
        compareValues(a.startsAt, b.startsAt)
}
