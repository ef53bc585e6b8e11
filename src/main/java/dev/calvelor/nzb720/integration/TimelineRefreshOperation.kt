/*
 * Suspending single-method contract that loads one event page for an item at an optional cursor
 * and reports failure through Result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor

fun interface TimelineRefreshOperation {
    suspend fun refresh(
        item: ItemRef,
        page: PageCursor?,
    ): Result<EventPage>
}
