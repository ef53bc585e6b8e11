/*
 * Splits the cached timeline from its paged refresh: observe streams cached events, and refresh
 * returns the fetched page inside a Result.
 */
package dev.calvelor.nzb720.core.adapter

import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.TimelineEvent
import kotlinx.coroutines.flow.Flow

/** Cached history of one item, and the refresh of one page of it; a null page is the newest. */
interface TimelineRepository {
    fun observe(item: ItemRef): Flow<List<TimelineEvent>>

    suspend fun refresh(item: ItemRef, page: PageCursor?): Result<EventPage>
}
