/*
 * Carries the widget's update time and items, checked at construction so every snapshot is bounded
 * and ordered.
 */
package dev.calvelor.nzb720.features.widget

import java.time.Instant

data class UpcomingMediaWidgetSnapshot(
    val updatedAt: Instant,
    val items: List<UpcomingMediaWidgetItem>,
) {
    init {
        require(items.size <= MAX_ITEMS) { "Widgets show at most $MAX_ITEMS upcoming items" }
        // Items with equal dueAt pass, since sortedBy is stable.
        require(items == items.sortedBy(UpcomingMediaWidgetItem::dueAt)) {
            "Widget items must be ordered by due time"
        }
    }

    companion object {
        const val MAX_ITEMS = 3
    }
}
