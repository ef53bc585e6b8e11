package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCalendarEntry

/**
 * Orders entries by startsAt ascending; compareValues places entries with a null startsAt first.
 */
private class DashboardCalendarEntryStartsAtComparator : Comparator<DashboardCalendarEntry> {
  override fun compare(a: DashboardCalendarEntry, b: DashboardCalendarEntry): Int =
    compareValues(a.startsAt, b.startsAt)
}
