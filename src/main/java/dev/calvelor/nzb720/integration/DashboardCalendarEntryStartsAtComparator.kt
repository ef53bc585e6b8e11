/*
 * Compares dashboard calendar entries through compareValues on sortTime, so a null sortTime, where
 * the type allows one, sorts first.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCalendarEntry

/**
 * Orders entries by sortTime ascending.
 */
private class DashboardCalendarEntryStartsAtComparator : Comparator<DashboardCalendarEntry> {
  override fun compare(a: DashboardCalendarEntry, b: DashboardCalendarEntry): Int =
    compareValues(a.sortTime, b.sortTime)
}
