package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap

/** Service adapter for Radarr and Sonarr. */
class ArrServiceAdapter internal constructor(
    private val clock: Clock,
    private val repository: ArrRepository,
    private val connection: ArrConnection,
) : ServiceAdapter, TimelineSource {
    private val cachedReleases: MutableMap<String, CachedRelease> = ConcurrentHashMap()
    private val cachedManualImports: MutableMap<String, CachedManualImport> = ConcurrentHashMap()

    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        // A null cursor means the first page.
        val opaque = page?.opaqueValue
        return timelineFor(item, opaque, clock.instant())
    }

    suspend fun manualImportCandidates(folder: String): Result<List<ArrManualImportCandidate>> = runCatching {
        val candidates = repository.api.manualImport(folder, true).orThrow()
        // As with releases, only candidates from the latest scan stay cached, and at most
        // MAX_CANDIDATES of them.
        cachedManualImports.clear()
        candidates.take(MAX_CANDIDATES).also { bounded ->
            bounded.forEach { candidate -> cachedManualImports[candidate.id] = CachedManualImport(candidate, clock.instant()) }
        }
    }

    suspend fun interactiveReleases(item: ItemRef): Result<List<Pair<String, ArrRelease>>> = runCatching {
        require(item.serviceId == serviceId) { "Interactive search target belongs to another service" }
        require(
            item.kind in setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.SEASON, ItemKind.EPISODE),
        ) { "Interactive search requires an Arr media item" }
        val releases = repository.api.interactiveSearch(item.kind, item.remoteId).orThrow()
        // The cache is replaced, not merged, so only tokens from the latest search resolve; a
        // failed search leaves the previous cache intact because orThrow throws first.
        cachedReleases.clear()
        releases.take(MAX_CANDIDATES).mapIndexed { index, release ->
            // Releases without a usable GUID get a synthetic token.
            val token = release.guid?.takeIf { it.isNotBlank() } ?: "release-${item.remoteId}-$index-${release.title.hashCode()}"
            cachedReleases[token] = CachedRelease(item, release, clock.instant())
            token to release
        }
    }

    private suspend fun allQueue(): List<ArrQueueItem> {
        val all = mutableListOf<ArrQueueItem>()
        var page = 1
        do {
            val response = repository.api.queue(page = page, pageSize = 1_000).orThrow()
            all += response.records
            val next = response.nextPage
            // A page number that fails to increase would loop forever; stopping after
            // MAX_FOREGROUND_PAGES (100 pages of 1,000) caps one fetch at about 100,000 records,
            // beyond which the whole call fails rather than returning a partial list.
            require(next == null || (next > page && page < MAX_FOREGROUND_PAGES)) {
                "Arr queue pagination did not advance safely"
            }
            if (next != null) page = next
        } while (next != null)
        // Records can shift between pages while paging, so the same id may arrive twice; the first
        // copy is kept.
        return all.distinctBy { it.id }
    }

    private suspend fun allHistory(): List<ArrHistoryRecord> {
        val all = mutableListOf<ArrHistoryRecord>()
        var page = 1
        do {
            val response = repository.api.history(ArrHistoryFilter(page = page, pageSize = HISTORY_PAGE_SIZE)).orThrow()
            all += response.records
            val next = response.nextPage
            require(next == null || (next > page && page < MAX_FOREGROUND_PAGES)) {
                "Arr history pagination did not advance within its foreground bound"
            }
            if (next != null) page = next
        } while (next != null)
        return all.distinctBy { it.id }
    }

    private suspend fun calendarSnapshots(now: Instant): List<EntitySnapshot> {
        // Days are counted in UTC, so the window runs from yesterday to 365 days ahead regardless
        // of device zone.
        val today = now.atZone(ZoneOffset.UTC).toLocalDate()
        val calendar = repository.api.calendar(
            ArrCalendarQuery(
                start = today.minusDays(1),
                end = today.plusDays(CALENDAR_WINDOW_DAYS),
                unmonitored = true,
            ),
        ).orThrow()
        // Entries without a calendar time or that fail to decode are dropped individually instead
        // of failing the whole calendar.
        return calendar.mapNotNull { value ->
            val calendarAt = value.calendarInstant() ?: return@mapNotNull null
            when (connection.product) {
                ArrProduct.RADARR -> runCatching { ArrDecoders.movie(value).toSnapshot(now, calendarAt) }.getOrNull()
                ArrProduct.SONARR -> runCatching {
                    ArrDecoders.episode(value).toSnapshot(now, calendarAt)
                }.getOrNull()
            }
        }
    }

    private companion object {
        private const val HISTORY_PAGE_SIZE = 1_000
        private const val CALENDAR_WINDOW_DAYS = 365L
        private const val MAX_FOREGROUND_PAGES = 100
        private const val MAX_CANDIDATES = 500
    }
}
