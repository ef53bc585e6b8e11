/*
 * Timeline repository that reads events straight from the Room presentation cache and hands
 * refreshes to an optional refresh operation, so observing works even when no operation is
 * supplied.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.TimelineEvent
import kotlinx.coroutines.flow.Flow

class PresentationTimelineRepository(
    private val cache: RoomPresentationCacheStore,
    private val refreshOperation: TimelineRefreshOperation? = null,
) : TimelineRepository {
    override fun observe(item: ItemRef): Flow<List<TimelineEvent>> = cache.observeTimeline(item)

    /**
     * The fallback applies only when refreshOperation is null; it then returns unavailable with
     * the HISTORY_CREDENTIALS_NOT_READY code rather than attempting a refresh.
     */
    override suspend fun refresh(item: ItemRef, page: PageCursor?): Result<EventPage> = refreshOperation
        ?.refresh(item, page)
        ?: unavailable(
            "HISTORY_CREDENTIALS_NOT_READY",
            "History refresh is temporarily unavailable while credentials become ready; cached Activity history remains available.",
        )
}
