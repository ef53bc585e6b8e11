/*
 * Adapts one Radarr or Sonarr endpoint to the app's service contract: it probes the server, syncs
 * snapshots and history, searches, runs actions and pages item timelines. Every remote call goes
 * through repository.api, and its ArrApiResult values are either mapped into action results or
 * unwrapped by orThrow, which turns a failure into ArrRefreshException. Capability checks in
 * execute depend on the set that the last compatible probe stored, and that set starts empty.
 * interactiveReleases and manualImportCandidates fill short-lived caches keyed by token or
 * candidate id; later GRAB and IMPORT actions consume those entries, so the fetch must come before
 * the action and each entry can be used once.
 */
package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SearchPage
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineOrdering
import dev.calvelor.nzb720.core.network.ArtworkAddressPolicy
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.security.MessageDigest
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Service adapter for Radarr and Sonarr. */
class ArrServiceAdapter(
    internal val connection: ArrConnection,
    transport: EndpointBoundTransport,
    internal val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter, TimelineSource {
    /**
     * Built once from the connection, transport and clock; every server request in this class goes
     * through its api.
     */
    val repository = ArrRepository(ArrApiClient(connection, transport, clock))
    /**
     * Maps release tokens returned by interactiveReleases to the release, the item it was searched
     * for and the fetch time. Each successful interactive search replaces the whole map, and GRAB
     * removes the entry it uses.
     */
    private val cachedReleases = ConcurrentHashMap<String, CachedRelease>()
    /**
     * Maps candidate ids returned by manualImportCandidates to the candidate and its fetch time.
     * Each successful folder inspection replaces the whole map, and IMPORT removes the entries it
     * uses.
     */
    private val cachedManualImports = ConcurrentHashMap<String, CachedManualImport>()
    @Volatile
    private var negotiatedCapabilities: Set<Capability> = emptySet()
    override val serviceId: ServiceId = connection.serviceId
    /**
     * Checks that the context is bound to this endpoint before any request is made. Only the
     * Compatible outcome replaces negotiatedCapabilities; an unreachable or incompatible result
     * leaves the previous set in force.
     */
    override suspend fun probe(context: RequestContext): ProbeResult {
        val observedAt = clock.instant()
        // Both the service id and the endpoint id must match, so a context for a different
        // endpoint of the same service is also refused.
        if (
            context.serviceId != serviceId ||
                context.endpointId != connection.endpointId
        ) {
            return ProbeResult.Incompatible(
                reason = "Probe context is not bound to this Arr endpoint",
                observedAt = observedAt,
            )
        }

        // A transport or HTTP failure from the status call maps to Unreachable, not Incompatible.
        return when (val status = repository.api.systemStatus()) {
            is ArrApiResult.Failure -> ProbeResult.Unreachable(status.failure, observedAt)
            is ArrApiResult.Success -> {
                val version = status.value.version.trim()
                val major = status.value.numericMajorVersion
                when {
                    // Identity is checked before the version, so an endpoint running a different
                    // application is reported as the wrong application even when its version
                    // parses.
                    !status.value.identifies(
                        connection.product
                    ) -> {
                        ProbeResult.Incompatible(
                            "Endpoint did not report the expected ${connection.product.canonicalAppName} " +
                                "application identity",
                            observedAt,
                        )
                    }
                    // Both checks apply: a version string that is present but has no parsable
                    // numeric major still fails.
                    version.isBlank() || major == null -> {
                        ProbeResult.Incompatible(
                            "Endpoint did not report a valid " +
                                "${connection.product.canonicalAppName} numeric version",
                            observedAt,
                        )
                    }
                    else -> {
                        // Capabilities are derived from the trimmed version text and its major
                        // number, then stored for execute before the result is returned.
                        val capabilities = capabilities(version, major)
                        negotiatedCapabilities = capabilities
                        ProbeResult.Compatible(version, capabilities, observedAt)
                    }
                }
            }
        }
    }

    /**
     * Chooses snapshots and events by scope. The batch never lists deletions and nextCursor is
     * always null. The incoming cursor is read only for an Item scope, as a timeline page number.
     * Failures from orThrow or require propagate out of this method as exceptions.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        // One reading serves as the snapshot timestamp and as receivedAt for every event, except
        // that refreshFull takes its own reading for library snapshots.
        val now = clock.instant()
        val snapshots =
            when (scope) {
                SyncScope.Full -> refreshFull()
                // Attention means the download queue only, every page of it.
                SyncScope.Attention -> allQueue().map { it.toSnapshot(now) }
                is SyncScope.Item -> refreshItem(scope.ref, now)
                is SyncScope.Kinds -> refreshKinds(scope.kinds, now)
            }
        val events =
            when (scope) {
                // A full sync carries the whole server history; an item sync carries only the one
                // history page selected by the cursor.
                SyncScope.Full -> serverHistory(now)
                is SyncScope.Item -> timelineFor(scope.ref, cursor?.opaqueValue, now).events
                // Attention and Kinds syncs carry snapshots only.
                SyncScope.Attention,
                is SyncScope.Kinds -> emptyList()
            }
        return SyncBatch(
            upserts = snapshots,
            deleted = emptySet(),
            timelineEvents = events,
            nextCursor = null,
            reconciledAt = now,
        )
    }

    /**
     * The flow is cold: nothing is requested until it is collected, and each collection runs
     * emitSearchPages again for this adapter and query.
     */
    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        emitSearchPages(this@ArrServiceAdapter, query)
    }

    // Runs one service action against the Arr API and maps the API result to an action result.
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult {
        // An action without a target, or whose target has no service id, passes this check.
        if (action.target?.serviceId != null && action.target.serviceId != serviceId) {
            return rejected(actionId, "Action target belongs to another service")
        }
        // Only a capability that is present and marked unavailable blocks the action; a missing
        // entry or the absence of any probe lets it through. Example: a Radarr endpoint at major
        // version 2 marks "delete" unavailable, so a DELETE for a movie is rejected with the
        // version reason.
        requiredCapability(action)?.let { key ->
            val capability = negotiatedCapabilities.firstOrNull { it.key == key && !it.available }
            if (capability != null) {
                return rejected(actionId, capability.explanation ?: "$key is unavailable on this Arr version")
            }
        }
        // Guard failures inside the branches return REJECTED directly from execute, while
        // invalid() and unsupported() produce an ArrApiResult.Failure that actionResult turns into
        // FAILED.
        val result: ArrApiResult<Any> = when (action.type) {
            ActionType.ADD -> addFromAction(action)
            ActionType.EDIT -> {
                val target = action.target ?: return rejected(actionId, "Edit requires a target")
                editFromAction(action, target)
            }
            ActionType.DELETE -> {
                val target = action.target ?: return rejected(actionId, "Delete requires a target")
                val id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid")
                // Queue entries are removed through the queue endpoint. Among the other kinds,
                // only Radarr movies and Sonarr series go through deleteMedia; every remaining
                // kind is rejected, including episodes, seasons and a movie on Sonarr.
                if (target.kind == ItemKind.DOWNLOAD) {
                    repository.api.removeQueueItem(
                        id = id,
                        removal = ArrQueueRemoval(
                            removeFromClient = action.flag("removeFromClient"),
                            blocklist = action.flag("blocklist"),
                        ),
                    )
                } else if ((connection.product == ArrProduct.RADARR && target.kind == ItemKind.MOVIE) ||
                    (connection.product == ArrProduct.SONARR && target.kind == ItemKind.SERIES)
                ) {
                    repository.api.deleteMedia(
                        kind = target.kind,
                        id = id,
                        deleteFiles = action.flag("deleteFiles"),
                        addImportExclusion = action.flag("addImportExclusion"),
                    )
                } else {
                    return rejected(actionId, "Delete is unavailable for this Arr item type")
                }
            }
            ActionType.MONITOR, ActionType.UNMONITOR -> {
                val target = action.target ?: return rejected(actionId, "Monitor action requires a target")
                repository.api.setMonitored(
                    kind = target.kind,
                    id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid"),
                    monitored = action.type == ActionType.MONITOR,
                )
            }
            ActionType.SEARCH -> {
                val target = action.target
                // Without a target the search covers all missing items on the server; with a
                // target it runs an automatic search for that item.
                if (target == null) {
                    repository.api.searchMissing()
                } else {
                    repository.api.automaticSearch(target.kind, target.remoteId)
                }
            }
            ActionType.GRAB -> {
                val target = action.target
                // A queue target grabs the queued entry by its numeric id. Any other target, or
                // none, goes through the release path below.
                if (target?.kind == ItemKind.DOWNLOAD) {
                    repository.api.grabQueueItem(
                        target.remoteId.asLongOrNull() ?: return rejected(actionId, "Queue id is invalid"),
                    )
                } else {
                    // A release id is a token issued by interactiveReleases.
                    val releaseId = (action.parameters["releaseId"] as? ActionValue.Text)?.value
                    // remove rather than get: the token is spent even if the target or age check
                    // below fails, so a retry needs a new interactive search.
                    val complete = releaseId?.let { cachedReleases.remove(it) }
                    // The release must belong to the same item it was searched for and be at most
                    // RELEASE_TTL old, bound included: fetched at 10:00:00 and grabbed at 10:05:00
                    // passes, while 10:05:01 fails.
                    if (
                        complete != null &&
                        complete.target == target &&
                        Duration.between(complete.fetchedAt, clock.instant()) <= RELEASE_TTL
                    ) {
                        repository.api.grabRelease(complete.release)
                    } else if (releaseId != null) {
                        // Reached for an unknown, spent or expired token and also for a target
                        // mismatch; all of these cases report the same message.
                        invalid("The complete release expired; search this item again")
                    } else {
                        // No cached release id: decode the release from the action payload.
                        actionPayload(action).fold(
                            onSuccess = { ArrDecoders.release(it).let { release -> repository.api.grabRelease(release) } },
                            onFailure = { invalid(it.message ?: "Action payload is invalid") },
                        )
                    }
                }
            }
            ActionType.RETRY -> {
                // The command is server-wide; any target on the action is not used.
                repository.api.sendCommand(ArrCommandRequest("RetryFailedDownloads"))
            }
            ActionType.IMPORT -> {
                // Comma-separated candidate ids; empty parts are dropped, so "a,,b" yields [a, b].
                val selectedIds = action.text("manualCandidateIds")
                    ?.split(',')
                    ?.filter(String::isNotBlank)
                    .orEmpty()
                if (selectedIds.isNotEmpty()) {
                    // Each id is removed from the cache, so it can be used once, and is dropped
                    // here if it is unknown or older than MANUAL_IMPORT_TTL.
                    val selected = selectedIds.mapNotNull { id ->
                        cachedManualImports.remove(id)
                            ?.takeIf { Duration.between(it.fetchedAt, clock.instant()) <= MANUAL_IMPORT_TTL }
                            ?.candidate
                    }
                    // One missing or stale id fails the whole import. The valid ids were already
                    // removed above, so the folder must be inspected again before any retry.
                    if (selected.size != selectedIds.size) {
                        invalid("Manual import candidates expired; inspect the folder again")
                    } else {
                        repository.api.submitManualImport(selected)
                    }
                } else {
                    // With no candidates selected, the server is asked to scan its download folder
                    // with the product's own command name.
                    val command = if (connection.product == ArrProduct.RADARR) {
                        "DownloadedMoviesScan"
                    } else {
                        "DownloadedEpisodesScan"
                    }
                    repository.api.sendCommand(ArrCommandRequest(command))
                }
            }
            ActionType.RENAME -> {
                val target = action.target ?: return rejected(actionId, "Rename requires a target")
                // Rename follows the same product-and-kind rule as delete: movies on Radarr,
                // series on Sonarr.
                val supported =
                    (connection.product == ArrProduct.RADARR && target.kind == ItemKind.MOVIE) ||
                        (connection.product == ArrProduct.SONARR && target.kind == ItemKind.SERIES)
                if (!supported) return rejected(actionId, "Rename files is unavailable for this Arr item type")
                repository.api.renameFiles(
                    kind = target.kind,
                    id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid"),
                )
            }
            ActionType.MOVE -> {
                val target = action.target ?: return rejected(actionId, "Move requires a target")
                val supported =
                    (connection.product == ArrProduct.RADARR && target.kind == ItemKind.MOVIE) ||
                        (connection.product == ArrProduct.SONARR && target.kind == ItemKind.SERIES)
                if (!supported) return rejected(actionId, "Move is unavailable for this Arr item type")
                // No default is resolved here; a move without destinationPath text is rejected.
                val destination = action.text("destinationPath")
                    ?: return rejected(actionId, "Move requires a destination root folder")
                repository.api.moveMedia(
                    kind = target.kind,
                    id = target.remoteId.asLongOrNull() ?: return rejected(actionId, "Target id is invalid"),
                    destinationPath = destination,
                    moveFiles = action.flag("moveFiles"),
                )
            }
            // The remaining types are listed by name instead of using else, so the when stays
            // exhaustive and a new ActionType must be placed in a branch before this compiles.
            // Each of them yields an UNSUPPORTED failure, for example "pause is not an Arr
            // action".
            ActionType.PAUSE,
            ActionType.RESUME,
            ActionType.START,
            ActionType.STOP,
            ActionType.RESTART,
            ActionType.RECHECK,
            ActionType.REANNOUNCE,
            ActionType.REORDER,
            ActionType.SET_CATEGORY,
            ActionType.SET_PRIORITY,
            ActionType.APPROVE,
            ActionType.DECLINE,
            ActionType.FORCE_STOP,
            ActionType.RESET,
            ActionType.UPDATE,
            ActionType.UPDATE_ALL,
            ActionType.CHECK_UPDATES,
            ActionType.WAKE -> unsupported("${action.type.name.lowercase()} is not an Arr action")
        }
        // All non-rejected paths, successes and failures alike, are converted here.
        return actionResult(actionId, result)
    }

    /**
     * A null page, or a cursor whose value is not a positive integer, reads the first history
     * page.
     */
    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        val opaque = page?.opaqueValue
        return timelineFor(item, opaque, clock.instant())
    }

    /**
     * The fetch result is unwrapped before the cache is cleared, so a failing request leaves the
     * earlier candidates usable. At most MAX_CANDIDATES are kept, and the caller receives exactly
     * the list that was cached. API failures and exceptions are returned as Result.failure.
     */
    suspend fun manualImportCandidates(folder: String): Result<List<ArrManualImportCandidate>> = runCatching {
        val candidates = repository.api.manualImport(folder, true).orThrow()
        cachedManualImports.clear()
        candidates.take(MAX_CANDIDATES).also { bounded ->
            bounded.forEach { candidate -> cachedManualImports[candidate.id] = CachedManualImport(candidate, clock.instant()) }
        }
    }

    /**
     * Validates the item before any request; a failed require becomes Result.failure instead of
     * being thrown. As with manual imports, the cache is replaced only after a successful fetch,
     * and at most MAX_CANDIDATES releases are cached and returned.
     */
    suspend fun interactiveReleases(item: ItemRef): Result<List<Pair<String, ArrRelease>>> = runCatching {
        require(item.serviceId == serviceId) { "Interactive search target belongs to another service" }
        require(
            item.kind in setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.SEASON, ItemKind.EPISODE),
        ) { "Interactive search requires an Arr media item" }
        val releases = repository.api.interactiveSearch(item.kind, item.remoteId).orThrow()
        cachedReleases.clear()
        releases.take(MAX_CANDIDATES).mapIndexed { index, release ->
            // Releases without a usable GUID get a synthetic token.
            val token = release.guid?.takeIf { it.isNotBlank() } ?: "release-${item.remoteId}-$index-${release.title.hashCode()}"
            cachedReleases[token] = CachedRelease(item, release, clock.instant())
            token to release
        }
    }

    /**
     * Follows nextPage starting at page 1, with up to 1,000 records per request, and throws on a
     * failed page.
     */
    private suspend fun allQueue(): List<ArrQueueItem> {
        val all = mutableListOf<ArrQueueItem>()
        var page = 1
        do {
            val response = repository.api.queue(page = page, pageSize = 1_000).orThrow()
            all += response.records
            val next = response.nextPage
            // The next page must be greater than the current one, and a page is followed only
            // while fewer than MAX_FOREGROUND_PAGES have been read. A server that answers page 1
            // with nextPage 1 would loop forever without this check; here it throws
            // IllegalArgumentException.
            require(next == null || (next > page && page < MAX_FOREGROUND_PAGES)) {
                "Arr queue pagination did not advance safely"
            }
            if (next != null) page = next
        } while (next != null)
        // Records that appear on two pages, for example because the queue shifted between
        // requests, are kept once, first occurrence first.
        return all.distinctBy { it.id }
    }

    /**
     * Same bounded paging as allQueue, using HISTORY_PAGE_SIZE.
     */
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

    /**
     * Queries a window from the day before today to CALENDAR_WINDOW_DAYS after it, with days taken
     * in UTC, and includes unmonitored entries. If now falls on day D, the query spans D-1 to
     * D+365.
     */
    private suspend fun calendarSnapshots(now: Instant): List<EntitySnapshot> {
        val today = now.atZone(ZoneOffset.UTC).toLocalDate()
        val calendar = repository.api.calendar(
            ArrCalendarQuery(
                start = today.minusDays(1),
                end = today.plusDays(CALENDAR_WINDOW_DAYS),
                includeUnmonitored = true,
            ),
        ).orThrow()
        // Entries without a recognizable date are skipped, and entries that fail to decode as the
        // product's type are dropped without any error.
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

    /**
     * Builds library snapshots first, then queue and calendar snapshots, and keeps one snapshot
     * per ref.
     */
    private suspend fun refreshFull(): List<EntitySnapshot> {
        val now = clock.instant()
        val authoritative = when (connection.product) {
            ArrProduct.RADARR -> repository.api.movies().orThrow().map { movie -> movie.toSnapshot(now) }
            // Sonarr's library contributes both the series and all their episodes.
            ArrProduct.SONARR -> repository.api.series().orThrow().map { series -> series.toSnapshot(now) } +
                repository.api.episodes().orThrow().map { episode -> episode.toSnapshot(now) }
        }
        // Later snapshots for the same ref replace earlier ones.
        val merged = LinkedHashMap<ItemRef, EntitySnapshot>()
        (authoritative + allQueue().map { queue -> queue.toSnapshot(now) } + calendarSnapshots(now)).forEach { snapshot ->
            merged[snapshot.ref] = snapshot
        }
        // LinkedHashMap keeps each ref at its first position but holds the last value, so an
        // episode that is also in the calendar window keeps the calendar version with its calendar
        // date.
        return merged.values.toList()
    }

    private suspend fun refreshKinds(kinds: Set<ItemKind>, now: Instant): List<EntitySnapshot> {
        // A request covering every library kind is answered from the calendar alone.
        if (kinds.containsAll(setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE))) return calendarSnapshots(now)
        // Kinds that the product does not manage yield nothing, so asking Radarr for SERIES
        // returns an empty list.
        val snapshots = mutableListOf<EntitySnapshot>()
        if (connection.product == ArrProduct.RADARR && ItemKind.MOVIE in kinds) {
            snapshots += repository.api.movies().orThrow().map { it.toSnapshot(now) }
        }
        if (connection.product == ArrProduct.SONARR && ItemKind.SERIES in kinds) {
            snapshots += repository.api.series().orThrow().map { it.toSnapshot(now) }
        }
        if (connection.product == ArrProduct.SONARR && ItemKind.EPISODE in kinds) {
            snapshots += repository.api.episodes().orThrow().map { it.toSnapshot(now) }
        }
        // The download queue is available on both products.
        if (ItemKind.DOWNLOAD in kinds) snapshots += allQueue().map { it.toSnapshot(now) }
        return snapshots
    }

    /**
     * Fetches a single item by its numeric remote id.
     */
    private suspend fun refreshItem(item: ItemRef, now: Instant): List<EntitySnapshot> {
        require(item.serviceId == serviceId) { "Item belongs to another service" }
        // A non-numeric id becomes a PARSE failure thrown as ArrRefreshException, the same type
        // orThrow uses.
        val id = item.remoteId.asLongOrNull() ?: throw ArrRefreshException(ServiceFailure(FailureKind.PARSE, "Item id is invalid"))
        return when (item.kind) {
            ItemKind.MOVIE -> listOf(repository.api.movie(id).orThrow().toSnapshot(now))
            ItemKind.SERIES -> listOf(repository.api.seriesItem(id).orThrow().toSnapshot(now))
            ItemKind.EPISODE -> listOf(repository.api.episode(id).orThrow().toSnapshot(now))
            // No single-item queue call is used: the whole queue is paged and filtered, so a
            // finished download yields an empty list.
            ItemKind.DOWNLOAD -> allQueue().filter { it.id == id }.map { it.toSnapshot(now) }
            else -> emptyList()
        }
    }

    /**
     * Records that cannot be tied to a movie, series or episode are dropped before ordering.
     */
    private suspend fun serverHistory(receivedAt: Instant): List<TimelineEvent> =
        allHistory()
            .mapNotNull { it.toTimelineEventOrNull(receivedAt) }
            .sortedWith(TimelineOrdering)

    /**
     * Returns one page of history for the item, ordered by TimelineOrdering. Cursor "3" reads page
     * 3, while "0", "-1" or "abc" read page 1.
     */
    private suspend fun timelineFor(
        item: ItemRef,
        cursor: String?,
        receivedAt: Instant,
    ): EventPage {
        require(item.serviceId == serviceId) { "Item belongs to another service" }
        // The cursor holds a 1-based page number; anything unusable falls back to the first page.
        val page = cursor?.toIntOrNull()?.takeIf { it >= 1 } ?: 1
        val history = repository.api.historyFor(item, page).orThrow()
        // The server's nextPage becomes the next cursor as a string, and the page counts as
        // complete when the server reports no further page.
        return EventPage(
            history.records
                .map { it.toTimelineEvent(item, receivedAt) }
                .sortedWith(TimelineOrdering),
            history.nextPage?.let { PageCursor(it.toString()) },
            !history.hasNextPage,
        )
    }

    /**
     * Every capability depends on a major version of 3 or more. Example: major 2 reported as "2.1"
     * marks every entry unavailable, each with the reason ending "(reported 2.1)".
     */
    private fun capabilities(
        version: String,
        majorVersion: Int,
    ): Set<Capability> {
        val supported = majorVersion >= 3
        // An enabled capability carries no explanation; a disabled one carries the given reason.
        fun capability(
            title: String,
            enabled: Boolean,
            reason: String?,
        ) = Capability(title, enabled, if (enabled) null else reason)
        // The reported version is embedded so that the reason shown to the user names it.
        val versionReason =
            "Requires a reviewed Arr application version 3 or newer " +
                "(reported $version)"
        val baseline = buildSet {
            add(capability("library", supported, versionReason))
            add(capability("add", supported, versionReason))
            add(capability("edit", supported, versionReason))
            add(capability("move", supported, versionReason))
            add(capability("delete", supported, versionReason))
            add(capability("monitor", supported, versionReason))
            add(capability("calendar", supported, versionReason))
            add(capability("queue", supported, versionReason))
            add(capability("queue-grab", supported, versionReason))
            add(capability("queue-remove", supported, versionReason))
            add(capability("history", supported, versionReason))
            add(capability("blocklist", supported, versionReason))
            add(capability("tags", supported, versionReason))
            add(capability("quality-profiles", supported, versionReason))
            // On Radarr this is always unavailable with "Sonarr only", whatever the version; on
            // Sonarr it follows the version rule.
            add(
                capability(
                    "language-profiles",
                    supported && connection.product == ArrProduct.SONARR,
                    if (connection.product == ArrProduct.SONARR) versionReason else "Sonarr only",
                ),
            )
            add(capability("custom-formats", supported, versionReason))
            add(capability("root-folders", supported, versionReason))
            add(capability("commands", supported, versionReason))
            add(capability("interactive-search", supported, versionReason))
            add(capability("release-grab", supported, versionReason))
            add(
                capability(
                    "per-item-history",
                    supported,
                    versionReason,
                ),
            )
            // The reason is reported even when the capability is enabled.
            add(
                Capability(
                    "collections",
                    supported && connection.product == ArrProduct.RADARR,
                    "Radarr version 3+ only",
                ),
            )
        }
        return baseline
    }

    /**
     * Maps an action to the capability key that execute checks; types that map to null skip the
     * check entirely.
     */
    private fun requiredCapability(action: ServiceAction): String? = when (action.type) {
        ActionType.ADD -> "add"
        ActionType.EDIT -> "edit"
        ActionType.DELETE ->
            if (action.target?.kind == ItemKind.DOWNLOAD) {
                "queue-remove"
            } else {
                "delete"
            }
        ActionType.MONITOR, ActionType.UNMONITOR -> "monitor"
        // Search, retry, import and rename are all gated by the single "commands" capability.
        ActionType.SEARCH, ActionType.RETRY, ActionType.IMPORT,
        ActionType.RENAME -> "commands"
        ActionType.GRAB ->
            if (action.target?.kind == ItemKind.DOWNLOAD) {
                "queue-grab"
            } else {
                "release-grab"
            }
        ActionType.MOVE -> "move"
        else -> null
    }

    // Adds a movie or series either from a raw JSON payload or from the action's kind, foreign ID and options.
    private suspend fun addFromAction(action: ServiceAction): ArrApiResult<Any> {
        // Errors from the resolvers below come back as results instead of escaping:
        // ArrRefreshException keeps the server's failure, and IllegalArgumentException becomes a
        // PARSE failure.
        return try {
        // A payload parameter wins: it is sent as raw overrides, and every other parameter is
        // ignored.
        if (action.parameters["payload"] != null) {
            val payload = actionPayload(action).getOrElse {
                return invalid(it.message ?: "Action payload is invalid")
            }
            return repository.api.addMedia(
                ArrMediaRequest(rawOverrides = payload.fields),
            )
        }
        // The kind comes from the target if there is one, otherwise from the "kind" text. For
        // example "movie" is upper-cased to MOVIE, while an unknown name falls through to the
        // invalid result.
        val kind = action.target?.kind
            ?: action.text("kind")?.uppercase()?.let { runCatching { ItemKind.valueOf(it) }.getOrNull() }
            ?: return invalid("Add requires a movie or series kind")
        // Radarr adds only movies and Sonarr only series; a Sonarr add for a movie fails with
        // "sonarr cannot add movie items".
        val expectedKind = if (connection.product == ArrProduct.RADARR) {
            ItemKind.MOVIE
        } else {
            ItemKind.SERIES
        }
        if (kind != expectedKind) {
            return unsupported(
                "${connection.product.name.lowercase()} cannot add ${kind.name.lowercase()} items",
            )
        }
        // The foreignId text wins over the target's remote id.
        val foreignId = action.text("foreignId")
            ?: action.target?.remoteId?.value
            ?: return invalid("Add requires a TMDB or TVDB foreign ID")
        // "0", "-5" and non-numeric text all fail here.
        val numericId = foreignId.toLongOrNull()?.takeIf { it > 0 }
            ?: return invalid("The TMDB or TVDB foreign ID must be a positive number")
        val title = action.text("title")?.takeIf { it.isNotBlank() }
        // Only the id field matching the product is set. Monitoring defaults to true when the flag
        // is absent. Resolving the profile, folder and tags may each cost a server request.
        val request = ArrMediaRequest(
            title = title,
            tmdbId = numericId.takeIf { connection.product == ArrProduct.RADARR },
            tvdbId = numericId.takeIf { connection.product == ArrProduct.SONARR },
            qualityProfileId = resolveQualityProfile(action.text("qualityProfile")),
            rootFolderPath = resolveRootFolder(action.text("rootFolder")),
            monitored = action.flagValue("monitored") ?: true,
            tags = resolveTags(action.text("tags")),
        )
        repository.api.addMedia(request)
    } catch (error: ArrRefreshException) {
        ArrApiResult.Failure(error.failure)
    } catch (error: IllegalArgumentException) {
        invalid(error.message ?: "The Arr add draft is invalid")
    }
    }

    /**
     * With a payload, the JSON is sent as given. Otherwise the current resource is read from the
     * server, changed field by field and sent back, so fields the action does not mention keep
     * their server values.
     */
    private suspend fun editFromAction(
        action: ServiceAction,
        ref: ItemRef,
    ): ArrApiResult<Any> {
        return try {
        val id = ref.remoteId.asLongOrNull() ?: return invalid("Target id is invalid")
        if (action.parameters["payload"] != null) {
            val payload = actionPayload(action).getOrElse {
                return invalid(it.message ?: "Action payload is invalid")
            }
            return if (ref.kind == ItemKind.EPISODE) repository.api.editEpisode(id, payload)
            else repository.api.editMedia(id, payload)
        }
        // A failed read throws ArrRefreshException, which the catch below returns as a failure.
        val current = currentResource(ref).orThrow()
        val updated = current.fields.toMutableMap()

        action.text("title")?.takeIf { it.isNotBlank() }?.let {
            updated["title"] = ArrJson.StringValue(it)
        }
        action.flagValue("monitored")?.let {
            updated["monitored"] = ArrJson.BooleanValue(it)
        }
        // Episodes accept only title and monitored changes; profile, folder and tags apply to
        // movies and series.
        if (ref.kind != ItemKind.EPISODE) {
            action.text("qualityProfile")?.takeIf { it.isNotBlank() }?.let {
                // The profile may be given as an id or a name, and resolving a name makes a server
                // request.
                updated["qualityProfileId"] = ArrJson.NumberValue(resolveQualityProfile(it).toString())
            }
            // Unlike add, the folder text is stored as given, with no lookup and no default.
            action.text("rootFolder")?.takeIf { it.isNotBlank() }?.let {
                updated["rootFolderPath"] = ArrJson.StringValue(it)
            }
            // Present tags text replaces the whole list, so an empty string clears all tags on the
            // item.
            action.text("tags")?.let { raw ->
                val ids = resolveTags(raw)
                updated["tags"] = ArrJson.Array(ids.map { tag -> ArrJson.NumberValue(tag.toString()) })
            }
        }
        val payload = ArrJson.Object(updated)
        // Episodes and other media are sent to different edit calls.
        if (ref.kind == ItemKind.EPISODE) repository.api.editEpisode(id, payload)
        else repository.api.editMedia(id, payload)
    } catch (e: ArrRefreshException) {
        ArrApiResult.Failure(e.failure)
    } catch (e: IllegalArgumentException) {
        invalid(e.message ?: "The Arr edit draft is invalid")
    }
    }

    /**
     * Only Radarr movies, Sonarr series and Sonarr episodes have a resource to edit; any other
     * product-and-kind pair is unsupported.
     */
    private suspend fun currentResource(ref: ItemRef): ArrApiResult<ArrJson.Object> {
        val id = ref.remoteId.asLongOrNull() ?: return invalid("Target id is invalid")
        // The raw object is the edit base as the server sent it, nested collections included.
        return when (connection.product to ref.kind) {
            ArrProduct.RADARR to ItemKind.MOVIE -> repository.api.movie(id).mapValue(ArrMovie::raw)
            ArrProduct.SONARR to ItemKind.SERIES -> repository.api.seriesItem(id).mapValue(ArrSeries::raw)
            ArrProduct.SONARR to ItemKind.EPISODE -> repository.api.episode(id).mapValue(ArrEpisode::raw)
            else -> unsupported("This item is not managed by the selected Arr service")
        }
    }

    /**
     * A non-negative number is used directly without asking the server: "7" gives 7. Otherwise the
     * profile list is fetched, and a case-insensitive name match wins; a null, blank or unknown
     * name falls back to the first profile. The call throws only when the server has no profiles.
     */
    private suspend fun resolveQualityProfile(value: String?): Long {
        value?.trim()?.toLongOrNull()?.takeIf { it >= 0 }?.let { return it }
        val profiles = repository.api.qualityProfiles().orThrow()
        val match = value?.takeIf { it.isNotBlank() }?.let { profile ->
            profiles.firstOrNull { it.name.equals(profile.trim(), ignoreCase = true) }?.id
        }
        return match ?: profiles.firstOrNull()?.id
            ?: throw IllegalArgumentException("The Arr server has no quality profile available")
    }

    /**
     * Requested text is returned trimmed with no server check. Without it, the first folder not
     * explicitly marked inaccessible is used; a folder whose accessibility is unknown counts as
     * usable.
     */
    private suspend fun resolveRootFolder(value: String?): String {
        val requested = value?.trim()?.takeIf { it.isNotBlank() }
        if (requested != null) return requested
        return repository.api.rootFolders().orThrow()
            .firstOrNull { it.accessible != false }
            ?.path
            ?: throw IllegalArgumentException("The Arr server has no accessible root folder")
    }

    // Tags may be given as numeric ids or as labels; labels are looked up on the server.
    private suspend fun resolveTags(value: String?): List<Long> {
        // If every entry is numeric the server is not asked: "1, 2" gives [1, 2]. Otherwise the
        // tags are fetched once and each entry maps by number or by case-insensitive label, so
        // "1,Anime" gives [1, id of anime]. An unknown label throws, which callers turn into a
        // PARSE failure.
        val requested = value.orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }
        if (requested.isEmpty()) return emptyList()
        val numeric = requested.mapNotNull { it.toLongOrNull() }
        if (numeric.size == requested.size) return numeric
        val tags = repository.api.tags().orThrow()
        return requested.map { name -> name.toLongOrNull() ?: tags.firstOrNull { it.label.equals(name, ignoreCase = true) }?.id
            ?: throw IllegalArgumentException("Unknown Arr tag: $name") }
    }

    /**
     * The payload must be a Bytes parameter holding UTF-8 JSON whose top level is an object. A
     * missing parameter, a decode error or an array at the top level all come back as
     * Result.failure.
     */
    private fun actionPayload(action: ServiceAction): Result<ArrJson.Object> = runCatching {
        val bytes = (action.parameters["payload"] as? ActionValue.Bytes)?.value
            ?: throw IllegalArgumentException("Action requires a JSON payload parameter")
        ArrJsonCodec.decode(bytes.toString(Charsets.UTF_8)) as? ArrJson.Object
            ?: throw IllegalArgumentException("Action payload must be a JSON object")
    }

    /**
     * A Failure becomes FAILED. A Success counts as accepted, with no completion time, when the
     * body is an ArrCommand or the status is 202; otherwise it is COMPLETED and stamped now. Only
     * an ArrCommand supplies a commandId, so a plain 202 is accepted without one.
     */
    private fun actionResult(actionId: ActionId, result: ArrApiResult<*>): ActionResult = when (result) {
        is ArrApiResult.Failure -> ActionResult(actionId, ActionOutcome.FAILED, completedAt = null, commandId = null, failure = result.failure)
        is ArrApiResult.Success -> {
            val command = result.value as? ArrCommand
            val accepted = command != null || result.statusCode == 202
            ActionResult(
                actionId = actionId,
                outcome = if (accepted) ActionOutcome.ACCEPTED else ActionOutcome.COMPLETED,
                completedAt = if (accepted) null else clock.instant(),
                commandId = command?.id?.toString(),
                failure = null,
            )
        }
    }

    /**
     * Rejections use POLICY, which keeps them apart from PARSE failures from invalid() and
     * UNSUPPORTED failures from unsupported().
     */
    private fun rejected(actionId: ActionId, message: String): ActionResult = ActionResult(
        actionId = actionId, outcome = ActionOutcome.REJECTED, completedAt = null, commandId = null,
        failure = ServiceFailure(FailureKind.POLICY, message),
    )

    private fun <T> invalid(message: String): ArrApiResult<T> = ArrApiResult.Failure(
        ServiceFailure(FailureKind.PARSE, message),
    )

    private fun <T> unsupported(message: String): ArrApiResult<T> = ArrApiResult.Failure(
        ServiceFailure(FailureKind.UNSUPPORTED, message),
    )

    /**
     * An absent flag, or a parameter of another type, reads as false.
     */
    private fun ServiceAction.flag(name: String): Boolean =
        flagValue(name) ?: false

    /**
     * Returns null rather than false so that callers can choose a default, as add does for
     * monitoring.
     */
    private fun ServiceAction.flagValue(name: String): Boolean? =
        (parameters[name] as? ActionValue.Flag)?.value

    private fun ServiceAction.text(name: String): String? =
        (parameters[name] as? ActionValue.Text)?.value

    /**
     * Remote ids are strings; "abc" or an empty value gives null, which callers treat as an
     * invalid id.
     */
    private fun RemoteId.asLongOrNull(): Long? = value.toLongOrNull()

    /**
     * A calendarAt passed in by the calendar sync takes precedence over the dates found in the raw
     * object. Entries whose value is null are left out of the map.
     */
    private fun ArrMovie.toSnapshot(
        now: Instant,
        calendarAt: Instant? = null,
    ): EntitySnapshot {
        val file = raw.objectValue("movieFile")
        val availability = calendarAt ?: raw.calendarInstant()
        val artwork = posterCandidates(raw)
        val values = mapOf<String, EntityValue?>(
            "title" to EntityValue.Text(title),
            "monitored" to EntityValue.Flag(monitored),
            "hasFile" to EntityValue.Flag(hasFile),
            "year" to year?.let { EntityValue.Number(it.toDouble()) },
            "tmdbId" to tmdbId?.let { EntityValue.Number(it.toDouble()) },
            "qualityProfileName" to qualityProfileId?.let { EntityValue.Text(it.toString()) },
            "rootFolder" to rootFolderPath?.let { EntityValue.Text(it) },
            "airDateUtc" to availability?.let { EntityValue.Text(it.toString()) },
            "filesOrSeasons" to EntityValue.TextList(listOfNotNull(file?.let(::fileDescription))),
            "fileSize" to file?.long("size")?.let { EntityValue.Number(it.toDouble()) },
            "customFormats" to EntityValue.TextList(customFormatDescriptions(file)),
            "customFormatScore" to file?.int("customFormatScore")?.let { EntityValue.Number(it.toDouble()) },
            "ratings" to EntityValue.TextList(raw.ratingDescriptions()),
            "posterPath" to artwork?.authenticatedPath?.let { EntityValue.Text(it) },
            "posterFallbackUrl" to artwork?.publicFallbackUrl?.let { EntityValue.Text(it) },
            "cutoffUnmet" to raw.boolean("cutoffUnmet")?.let { EntityValue.Flag(it) },
            "tags" to EntityValue.TextList(tags.map { it.toString() }),
        ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        return EntitySnapshot(
            ItemRef(serviceId, ItemKind.MOVIE, RemoteId(id.toString())),
            null,
            availability,
            when {
                hasFile -> "available"
                monitored -> "wanted"
                else -> "unmonitored"
            },
            values,
            null,
            now,
        )
    }

    /**
     * Uses the first image whose coverType is "poster" (any case) and for which
     * ArtworkAddressPolicy returns candidates; with none, the result is null.
     */
    private fun posterCandidates(raw: ArrJson.Object): ArtworkCandidates? {
        return raw.arrayValue("images")?.values.orEmpty()
            .filterIsInstance<ArrJson.Object>()
            .mapNotNull { image ->
                val isPoster = image.string("coverType").equals("poster", ignoreCase = true)
                if (!isPoster) return@mapNotNull null
                ArtworkAddressPolicy.candidates(
                    connection.endpoint.basePath,
                    image.string("url"),
                    image.string("remoteUrl"),
                )
            }.firstOrNull()
    }

    /**
     * Series have no availability date, and their status reflects only monitoring.
     */
    private fun ArrSeries.toSnapshot(now: Instant): EntitySnapshot {
        val series = this
        val poster = posterCandidates(series.raw)
        return EntitySnapshot(
            ItemRef(serviceId, ItemKind.SERIES, RemoteId(series.id.toString())),
            null,
            null,
            if (series.monitored) "monitored" else "unmonitored",
            listOfNotNull(
                "title" to EntityValue.Text(series.title),
                "monitored" to EntityValue.Flag(series.monitored),
                series.year?.let { "year" to EntityValue.Number(it.toDouble()) },
                series.tvdbId?.let { "tvdbId" to EntityValue.Number(it.toDouble()) },
                series.qualityProfileId?.let { "qualityProfileName" to EntityValue.Text(it.toString()) },
                series.rootFolderPath?.let { "rootFolder" to EntityValue.Text(it) },
                poster?.authenticatedPath?.let { "posterPath" to EntityValue.Text(it) },
                poster?.publicFallbackUrl?.let { "posterFallbackUrl" to EntityValue.Text(it) },
                "filesOrSeasons" to EntityValue.TextList(
                    series.raw.arrayValue("seasons")?.values.orEmpty()
                        .filterIsInstance<ArrJson.Object>()
                        .map { season ->
                            val number = season.int("seasonNumber") ?: 0
                            val stats = season.objectValue("statistics")
                            val files = stats?.int("episodeFileCount")
                            val total = stats?.int("totalEpisodeCount")
                            "Season $number${if (files != null && total != null) " · $files/$total files" else ""}"
                        },
                ),
                "tags" to EntityValue.TextList(series.tags.map(Long::toString)),
            ).toMap(),
            null,
            now,
        )
    }

    /**
     * The ref and the snapshot both carry the series id as parent. The calendar date overrides the
     * episode's own air date in both the date field and airDateUtc.
     */
    private fun ArrEpisode.toSnapshot(now: Instant, calendarAt: Instant? = null): EntitySnapshot {
        val episode = this
        return EntitySnapshot(
            ItemRef(
                serviceId,
                ItemKind.EPISODE,
                RemoteId(episode.id.toString()),
                RemoteId(episode.seriesId.toString()),
            ),
            RemoteId(episode.seriesId.toString()),
            calendarAt ?: episode.airDateUtc,
            if (episode.hasFile) "available" else if (episode.monitored) "wanted" else "unmonitored",
            listOfNotNull(
                "title" to EntityValue.Text(episode.title),
                episode.raw.objectValue("series")?.string("title")?.let { "seriesTitle" to EntityValue.Text(it) },
                "seasonNumber" to EntityValue.Number(episode.seasonNumber.toDouble()),
                "episodeNumber" to EntityValue.Number(episode.episodeNumber.toDouble()),
                (calendarAt ?: episode.airDateUtc)?.let { "airDateUtc" to EntityValue.Text(it.toString()) },
                "monitored" to EntityValue.Flag(episode.monitored),
                "hasFile" to EntityValue.Flag(episode.hasFile),
                episode.raw.objectValue("episodeFile")?.long("size")?.let { "fileSize" to EntityValue.Number(it.toDouble()) },
                "filesOrSeasons" to EntityValue.TextList(
                    listOfNotNull(episode.raw.objectValue("episodeFile")?.let(::fileDescription)),
                ),
            ).toMap(),
            null,
            now,
        )
    }

    /**
     * A queue entry's date is the sync time, and its status is "queued" when the server reports
     * none.
     */
    private fun ArrQueueItem.toSnapshot(now: Instant): EntitySnapshot {
        val queueItem = this
        val total = queueItem.size
        return EntitySnapshot(
            ItemRef(serviceId, ItemKind.DOWNLOAD, RemoteId(queueItem.id.toString())),
            null,
            now,
            queueItem.status ?: "queued",
            listOfNotNull(
                "title" to EntityValue.Text(queueItem.title),
                queueItem.trackedDownloadId?.let { "downloadId" to EntityValue.Text(it) },
                queueItem.protocol?.let { "protocol" to EntityValue.Text(it) },
                queueItem.size?.let { "size" to EntityValue.Number(it.toDouble()) },
                queueItem.timeleft?.let { "timeleft" to EntityValue.Text(it) },
                queueItem.raw.string("downloadClient")?.let { "downloadClient" to EntityValue.Text(it) },
                queueItem.raw.string("indexer")?.let { "indexer" to EntityValue.Text(it) },
                queueItem.raw.objectValue("quality")?.objectValue("quality")?.string("name")
                    ?.let { "quality" to EntityValue.Text(it) },
                // Fraction of the download already received; missing "sizeleft" counts as nothing received.
                total?.takeIf { it > 0L }?.let {
                    // Example: size 1000 and sizeleft 250 give 0.75. A missing sizeleft gives 0,
                    // and a sizeleft larger than the size is clamped to 0. A size of 0 or null
                    // omits progress entirely.
                    val left = queueItem.raw.long("sizeleft") ?: it
                    "progress" to EntityValue.Number(((it - left).coerceAtLeast(0L)).toDouble() / it)
                },
            ).toMap(),
            null,
            now,
        )
    }

    /**
     * Joins the path, quality, formats and score that are present with " · ", for example
     * "Movie.mkv · Bluray-1080p · Formats: A, B · Score 40". It returns null when none are
     * present.
     */
    private fun fileDescription(raw: ArrJson.Object): String? {
        return listOfNotNull(
            raw.string("relativePath") ?: raw.string("path"),
            raw.objectValue("quality")?.objectValue("quality")?.string("name"),
            customFormatDescriptions(raw).takeIf { it.isNotEmpty() }?.joinToString(prefix = "Formats: "),
            raw.int("customFormatScore")?.let { "Score $it" },
        ).joinToString(" · ").takeIf { it.isNotBlank() }
    }

    /**
     * A format object gives its name, or its id when it has no name; strings and numbers are used
     * as they are, and other values are skipped. A null object gives an empty list.
     */
    private fun customFormatDescriptions(raw: ArrJson.Object?): List<String> {
        return raw?.arrayValue("customFormats")?.values.orEmpty().mapNotNull { format ->
            when (format) {
                is ArrJson.Object -> format.string("name") ?: format.long("id")?.toString()
                is ArrJson.StringValue -> format.value
                is ArrJson.NumberValue -> format.raw
                else -> null
            }
        }
    }

    /**
     * Keeps the searched item so that GRAB can refuse a token used for a different target.
     */
    private data class CachedRelease(
        val target: ItemRef,
        val release: ArrRelease,
        val fetchedAt: Instant,
    )

    private data class CachedManualImport(
        val candidate: ArrManualImportCandidate,
        val fetchedAt: Instant,
    )

    // Each entry reads "source|value|votes", votes omitted when absent.
    private fun ArrJson.Object.ratingDescriptions(): List<String> =
        objectValue("ratings")?.fields.orEmpty().mapNotNull { (key, slot) ->
            val rating = slot as? ArrJson.Object ?: return@mapNotNull null
            /**
             * A rating without a numeric value is skipped, and votes fall back to "count".
             * Example: key critic with value 7.8 and 1200 votes gives "critic|7.8|1200".
             */
            val value = (rating.fields["value"] as? ArrJson.NumberValue)?.raw ?: return@mapNotNull null
            listOfNotNull(key, value, (rating.long("votes") ?: rating.long("count"))?.toString()).joinToString("|")
        }

    // First key holding either a full instant or a plain date (taken as UTC midnight).
    private fun ArrJson.Object.calendarInstant(): Instant? =
        listOf("airDateUtc", "digitalRelease", "physicalRelease", "inCinemas").firstNotNullOfOrNull { key ->
            string(key)?.let { raw ->
                runCatching { Instant.parse(raw) }.getOrNull()
                    ?: runCatching { LocalDate.parse(raw).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
            }
        }

    /**
     * On Sonarr an episode id wins over a series id, and the series becomes the episode's parent;
     * on Radarr only a movie id counts. A record with no usable id returns null and is left out of
     * the history.
     */
    private fun ArrHistoryRecord.toTimelineEventOrNull(receivedAt: Instant): TimelineEvent? {
        val target = when (connection.product) {
            ArrProduct.SONARR -> when {
                episodeId != null -> ItemRef(
                    serviceId = serviceId,
                    kind = ItemKind.EPISODE,
                    remoteId = RemoteId(episodeId.toString()),
                    parentId = seriesId?.let { RemoteId(it.toString()) },
                )
                seriesId != null -> ItemRef(
                    serviceId = serviceId,
                    kind = ItemKind.SERIES,
                    remoteId = RemoteId(seriesId.toString()),
                )
                else -> null
            }

            ArrProduct.RADARR -> movieId?.let {
                ItemRef(
                    serviceId = serviceId,
                    kind = ItemKind.MOVIE,
                    remoteId = RemoteId(it.toString()),
                )
            }
        } ?: return null
        return toTimelineEvent(target, receivedAt)
    }

    /**
     * The summary falls back to the event type with a capital first letter when there is no source
     * title. The dedupe hash covers service, item, record id, type, date and download id, so the
     * same record always gets the same hash.
     */
    private fun ArrHistoryRecord.toTimelineEvent(item: ItemRef, receivedAt: Instant): TimelineEvent =
        TimelineEvent(
            serviceId = serviceId,
            remoteEventId = id.toString(),
            item = item,
            eventAt = date,
            receivedAt = receivedAt,
            type = timelineType(eventType),
            provenance = EventProvenance.SERVER_HISTORY,
            summary = sourceTitle ?: eventType.replaceFirstChar { it.uppercase() },
            downloadId = downloadId,
            details = ArrHistoryDetailMapper.map(this),
            dedupeHash = digest("${serviceId.value}|${item.kind}|${item.remoteId.value}|$id|$eventType|$date|${downloadId.orEmpty()}"),
        )

    /**
     * Matching ignores case; any event type not listed maps to UNKNOWN.
     */
    private fun timelineType(eventType: String): TimelineEventType =
        when (eventType.lowercase()) {
            "grabbed" -> TimelineEventType.GRABBED
            "downloadfolderimported", "seriesfolderimported", "moviefileimported", "moviefilereimported", "episodefileimported" ->
                TimelineEventType.IMPORTED
            "downloadfailed" -> TimelineEventType.FAILED
            "downloadignored", "downloadwarning" -> TimelineEventType.IGNORED
            "moviefilerenamed", "episodefilerenamed" -> TimelineEventType.RENAMED
            "moviefiledeleted", "episodefiledeleted" -> TimelineEventType.DELETED
            else -> TimelineEventType.UNKNOWN
        }

    /**
     * Kotlin's toByteArray uses UTF-8; the result is 64 lowercase hex characters.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Used inside sync paths, where any API failure should abort the whole operation as an
     * ArrRefreshException.
     */
    private fun <T> ArrApiResult<T>.orThrow(): T = when (this) {
        is ArrApiResult.Success -> value
        is ArrApiResult.Failure -> throw ArrRefreshException(failure)
    }

    /**
     * Only the success value changes; the status code and headers are kept, and a failure passes
     * through unchanged.
     */
    private fun <T> ArrApiResult<T>.mapValue(
        transform: (T) -> ArrJson.Object,
    ): ArrApiResult<ArrJson.Object> = when (this) {
        is ArrApiResult.Success -> ArrApiResult.Success(transform(value), statusCode, headers)
        is ArrApiResult.Failure -> this
    }

    private companion object {
        const val MAX_CACHED_MANUAL_IMPORTS = 500
        const val MAX_CACHED_RELEASES = 500
        const val MAX_HISTORY_PAGES = 100
        const val MAX_PAGE_SIZE = 1000
        const val MAX_QUEUE_PAGES = 100
        /**
         * Both lifetimes are inclusive bounds checked against the clock at grab or import time.
         */
        val RELEASE_TTL: Duration = Duration.ofMinutes(5)
        val MANUAL_IMPORT_TTL: Duration = Duration.ofMinutes(15)
        /**
         * Page size for full history paging; per-item timelines use historyFor's own paging.
         */
        private const val HISTORY_PAGE_SIZE = 1_000
        private const val CALENDAR_WINDOW_DAYS = 365L
        /**
         * Caps both foreground paging loops, so at most 100 pages of 1,000 records each are read.
         */
        private const val MAX_FOREGROUND_PAGES = 100
        /**
         * Caps how many releases or import candidates are cached and returned by a single fetch.
         */
        private const val MAX_CANDIDATES = 500
    }
}
