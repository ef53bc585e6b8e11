/*
 * Orders upcoming media widget items by dueAt, earliest first, using compareValues on that field.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetItem
import kotlin.comparisons.compareValues

private object UpcomingMediaDueAtOrder : Comparator<UpcomingMediaWidgetItem> {
    override fun compare(a: UpcomingMediaWidgetItem, b: UpcomingMediaWidgetItem): Int =
        compareValues(a.dueAt, b.dueAt)
}
