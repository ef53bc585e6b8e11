package dev.calvelor.nzb720.service.media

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
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.core.model.TimelineValue
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport

import java.net.HttpURLConnection
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Adapter for a Tautulli API v2 endpoint. It reports Plex activity, play history, home statistics
 * and plays per day, and can stop an active session. All calls go through one MediaEndpointClient
 * bound to the given endpoint.
 */
public class TautulliAdapter(
    public override val serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: () -> Instant = Instant::now,
) : ServiceAdapter, TimelineSource {
    private val client = MediaEndpointClient(serviceId, binding, transport)
    private val endpointId = binding.endpointId

    public override suspend fun probe(context: RequestContext): ProbeResult {
        val now = clock()
        // A probe for another service or endpoint is refused before any request is sent.
        if (context.serviceId != serviceId || context.endpointId != endpointId) {
            return ProbeResult.Unreachable(
                ServiceFailure(
                    FailureKind.POLICY,
                    "Probe context does not match this Tautulli endpoint",
                ),
                now,
            )
        }
        return try {
            val identity = identity()
            val plexReady = identity.plexConfigured
            // Every capability depends on a configured Plex server, so they all share one
            // availability flag and one hint.
            val role = if (plexReady) null else "Configure and authorize a Plex server in Tautulli"
            val capabilities = setOf(
                Capability("activity", plexReady, role),
                Capability("history", plexReady, role),
                Capability("history-item-filter", plexReady, role),
                Capability("history-search", plexReady, role),
                Capability("home-stats", plexReady, role),
                Capability("plays-by-date", plexReady, role),
                Capability("terminate-session", plexReady, role),
            )
            ProbeResult.Compatible(identity.version, capabilities, now)
        } catch (error: MediaServiceException) {
            when (error.failure.kind) {
                FailureKind.NOT_FOUND ->
                    ProbeResult.Incompatible(
                        "Tautulli API v2 was not found at the configured endpoint",
                        now,
                    )

                else ->
                    if (error.failure.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        ProbeResult.Unreachable(
                            ServiceFailure(
                                FailureKind.AUTHENTICATION,
                                "Tautulli rejected the API key credentials",
                                statusCode = HttpURLConnection.HTTP_BAD_REQUEST,
                            ),
                            now,
                        )
                    } else {
                        ProbeResult.Unreachable(error.failure, now)
                    }
            }
        }
    }

    public suspend fun activity(): TautulliActivity {
        val data = command("get_activity").asObject("response.data")
        val sessions = data.optionalArray("sessions").mapNotNull { session ->
            val object0 = session as? MediaJsonValue.Object ?: return@mapNotNull null
            TautulliSession(
                sessionKey = object0.optionalString("session_key") ?: return@mapNotNull null,
                sessionId = object0.optionalString("session_id"),
                ratingKey = object0.optionalString("rating_key"),
                parentRatingKey = object0.optionalString("parent_rating_key"),
                grandparentRatingKey = object0.optionalString("grandparent_rating_key"),
                mediaType = object0.optionalString("media_type") ?: "unknown",
                title = object0.optionalString("title") ?: "Unknown title",
                parentTitle = object0.optionalString("parent_title"),
                grandparentTitle = object0.optionalString("grandparent_title"),
                userName = object0.optionalString("friendly_name") ?: object0.optionalString("user"),
                state = object0.optionalString("state") ?: "unknown",
                progressPercent = object0.optionalDouble("progress_percent"),
                startedAt = object0.optionalEpoch("started"),
            )
        }
        // The server's stream_count is preferred because sessions without a session_key are
        // dropped above. In that case the list can be shorter than the count.
        return TautulliActivity(data.optionalLong("stream_count")?.toInt() ?: sessions.size, sessions)
    }

    public suspend fun history(query: TautulliHistoryQuery = TautulliHistoryQuery()): TautulliHistoryPage {
        val data = command(
            "get_history",
            "start" to query.offset,
            "length" to query.limit,
            "search" to query.search,
            "rating_key" to query.ratingKey,
            "parent_rating_key" to query.parentRatingKey,
            "grandparent_rating_key" to query.grandparentRatingKey,
        ).asObject("response.data")
        val entries = data.optionalArray("data").mapNotNull { (it as? MediaJsonValue.Object)?.toHistoryEntry() }
        // With no recordsTotal, only the entries on this page are counted.
        val total = data.optionalLong("recordsTotal")?.toInt() ?: entries.size
        // With no recordsFiltered, the unfiltered total is the paging bound.
        val filtered = data.optionalLong("recordsFiltered")?.toInt() ?: total
        // A next page exists only while rows covered so far stay below the filtered count and this
        // page returned something. An empty page ends paging even if recordsFiltered claims more,
        // so a wrong count cannot loop forever. Example: offset 0, 25 entries, filtered 60 gives a
        // next offset of 25; at offset 50 with 10 entries it gives none.
        val nextQuery = query.takeIf { query.offset + entries.size < filtered && entries.isNotEmpty() }
            ?.copy(offset = query.offset + entries.size)
        return TautulliHistoryPage(entries, total, filtered, nextQuery)
    }

    public suspend fun homeStats(): List<TautulliHomeStat> =
        command("get_home_stats").asArray("response.data").values.mapNotNull { value ->
            val object0 = value as? MediaJsonValue.Object ?: return@mapNotNull null
            // Stats without an id are skipped.
            val id = object0.optionalString("stat_id") ?: return@mapNotNull null
            // A stat without a title shows its id. The row count is the size of the rows array, 0
            // when it is absent.
            TautulliHomeStat(id, object0.optionalString("stat_title") ?: id, object0.optionalArray("rows").size)
        }

    public suspend fun playsByDate(days: Int = 30): List<TautulliPlaybackPoint> {
        // The graph range is limited to 1 to 3650 days and checked before any request is made.
        require(days in 1..3650) { "Tautulli graph range must be between 1 and 3650 days" }
        return command("get_plays_by_date", "time_range" to days, "y_axis" to "plays")
            .asArray("response.data")
            .values
            .mapNotNull { value ->
                val object0 = value as? MediaJsonValue.Object ?: return@mapNotNull null
                val date = object0.optionalString("date") ?: return@mapNotNull null
                // Points whose date is missing or not ISO yyyy-MM-dd are dropped, not failed.
                val parsed = runCatching { LocalDate.parse(date) }.getOrNull() ?: return@mapNotNull null
                TautulliPlaybackPoint(parsed, object0.optionalLong("total_plays") ?: 0L)
            }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val now = clock()
        val observations = mutableListOf<EntitySnapshot>()
        val events = mutableListOf<TimelineEvent>()
        var next: SyncCursor? = null

        // An item scope pages only that item's history and returns early. It never loads activity
        // or home statistics.
        if (scope is SyncScope.Item) {
            val page = history(historyQueryFor(scope.ref, cursor))
            events += page.entries.map { it.toTimelineEvent(scope.ref, now) }
            next = page.next?.offset?.toString()?.let { SyncCursor(HISTORY_SYNC_STREAM, it) }
            return SyncBatch(observations, emptySet(), events, next, now)
        }

        // Activity is polled for every scope except a Kinds scope whose kinds are all outside
        // movie, series, episode and unknown.
        if (
            scope !is SyncScope.Kinds ||
            scope.kinds.any { it == ItemKind.MOVIE || it == ItemKind.SERIES || it == ItemKind.EPISODE || it == ItemKind.UNKNOWN }
        ) {
            observations += activity().sessions.map { it.toSnapshot(now) }
        }

        // Only full and attention scopes page the shared history. Other scopes leave the cursor
        // null.
        if (scope is SyncScope.Full || scope is SyncScope.Attention) {
            val page = history(historyQueryFromCursor(cursor))
            // The cursor cap applies to the next offset. Example: a next offset of 5000 yields no
            // cursor, so history caching stops after 5,000 records.
            events += page.entries.map { it.toTimelineEvent(itemFor(it), now) }
            // Stop paging the shared history once the cache limit is reached.
            next = page.next
                ?.takeIf { it.offset < MAX_CACHED_HISTORY_RECORDS }
                ?.offset
                ?.toString()
                ?.let { SyncCursor(HISTORY_SYNC_STREAM, it) }
        }

        // Home statistics are fetched only on a full refresh.
        if (scope is SyncScope.Full) {
            observations += homeStats().map { it.toSnapshot(now) }
        }

        return SyncBatch(observations, emptySet(), events, next, now)
    }

    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        // An explicit source list without this service yields an empty flow.
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) {
            return@flow
        }
        // Only the first page is searched, starting at offset 0. Kind filtering happens after the
        // fetch, so a page can hold fewer than pageSize results.
        val page = history(TautulliHistoryQuery(limit = query.pageSize, search = query.text))
        val results = page.entries
            .filter { query.kinds.isEmpty() || itemKindFor(it.mediaType) in query.kinds }
            .map { entry ->
                SearchResult(
                    item = itemFor(entry),
                    sourceServiceId = serviceId,
                    title = entry.title,
                    subtitle = entry.parentTitle ?: entry.grandparentTitle,
                    freshness = entry.watchedAt ?: clock(),
                    false,
                    emptySet(),
                )
            }
        emit(
            SearchPage(
                results,
                serviceId,
                nextPage = page.next?.let { PageCursor("$HISTORY_CURSOR_PREFIX${it.offset}") },
            ),
        )
    }

    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        require(
            item.serviceId == serviceId
        ) { "Timeline item belongs to another service" }
        val history = history(historyQueryFor(item, page?.offset()))
        return EventPage(
            events = history.entries.map { it.toTimelineEvent(item, clock()) },
            nextPage = history.next?.let { PageCursor("$HISTORY_CURSOR_PREFIX${it.offset}") },
            isComplete = history.next == null,
        )
    }

    public override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target
        // Only STOP aimed at this service is accepted. Tautulli needs both the session id and the
        // session key to terminate a session.
        if (action.type != ActionType.STOP || target?.serviceId != serviceId) {
            return rejected(actionId, "Tautulli only supports stopping an active session")
        }
        val activeSessionId = (action.parameters["sessionId"] as? ActionValue.Text)?.value
            ?: return rejected(
                actionId,
                "Tautulli stop requires the active sessionId parameter",
            )
        val activeSessionKey = (action.parameters["sessionKey"] as? ActionValue.Text)?.value
            ?: return rejected(
                actionId,
                "Tautulli stop requires the active sessionKey parameter",
            )
        try {
            command(
                "terminate_session",
                "session_key" to activeSessionKey,
                "session_id" to activeSessionId,
            )
        } catch (error: MediaServiceException) {
            // A failed termination carries no completion time and keeps the server failure.
            return ActionResult(
                actionId,
                ActionOutcome.FAILED,
                null,
                null,
                error.failure,
            )
        }
        return ActionResult(actionId, ActionOutcome.COMPLETED, clock(), null, null)
    }

    private suspend fun identity(): TautulliIdentity {
        val server = command("get_server_identity").asObject("response.data")
        // The version is taken from the server identity first. A second request is made only when
        // that field is absent.
        val version = server.optionalString("tautulli_version")
            ?: command("get_tautulli_info").asObject("response.data").optionalString("tautulli_version")
            ?: "unknown"
        val pmsUuid = server.optionalString("pms_uuid")
        // Plex counts as configured only when the server identity carries a non-blank pms_uuid.
        return TautulliIdentity(version, plexConfigured = !pmsUuid.isNullOrBlank())
    }

    private suspend fun command(command: String, vararg parameters: Pair<String, Any?>): MediaJsonValue {
        val query = mediaQuery("cmd" to command, *parameters)
        val root = client.get("/api/v2$query").requireJson()
        return unwrapEnvelope(root)
    }

    private fun unwrapEnvelope(root: MediaJsonValue): MediaJsonValue {
        val response = root.asObject("root").requiredObject("response")
        // Any result other than "success", in any letter case, is treated as a server rejection,
        // including a missing result.
        if (response.optionalString("result")?.equals("success", ignoreCase = true) != true) {
            throw MediaServiceException(ServiceFailure(FailureKind.SERVER, "Tautulli rejected the request"))
        }
        // A present but null data field passes this check. Only an absent key is a parse failure.
        return response.fields["data"]
            ?: throw MediaServiceException(
                ServiceFailure(
                    FailureKind.PARSE,
                    "Tautulli response did not include data",
                ),
            )
    }

    /**
     * A null cursor starts at offset 0.
     */
    private fun historyQueryFor(item: ItemRef, cursor: SyncCursor? = null): TautulliHistoryQuery =
        historyQueryFor(item, cursor?.offset())

    private fun historyQueryFor(item: ItemRef, offset: Int?): TautulliHistoryQuery =
        when (item.kind) {
            // Series history is matched on the grandparent rating key and season history on the
            // parent key. All other kinds match the item's own rating key.
            ItemKind.SERIES -> TautulliHistoryQuery(
                offset = offset ?: 0,
                grandparentRatingKey = item.remoteId.value,
            )

            ItemKind.SEASON -> TautulliHistoryQuery(
                offset = offset ?: 0,
                parentRatingKey = item.remoteId.value,
            )

            else -> TautulliHistoryQuery(
                offset = offset ?: 0,
                ratingKey = item.remoteId.value,
            )
        }

    private fun historyQueryFromCursor(cursor: SyncCursor?) =
        TautulliHistoryQuery(offset = cursor?.offset() ?: 0)

    private fun SyncCursor.offset(): Int {
        if (stream != HISTORY_SYNC_STREAM) {
            throw MediaServiceException(
                ServiceFailure(FailureKind.PARSE, "Invalid Tautulli history cursor"),
            )
        }
        // A cursor must carry the history stream name and a non-negative integer offset. Anything
        // else is a parse failure, not a restart from zero.
        return opaqueValue.toIntOrNull().takeIf { it != null && it >= 0 }
            ?: throw MediaServiceException(
                ServiceFailure(FailureKind.PARSE, "Invalid Tautulli history cursor"),
            )
    }

    private fun PageCursor.offset(): Int {
        if (!opaqueValue.startsWith(HISTORY_CURSOR_PREFIX)) {
            throw MediaServiceException(
                ServiceFailure(FailureKind.PARSE, "Invalid Tautulli history cursor"),
            )
        }
        // Page cursors take the form prefix plus offset, for example "tautulli-history:25". A
        // missing prefix, a non-number or a negative offset is rejected.
        return opaqueValue.removePrefix(HISTORY_CURSOR_PREFIX).toIntOrNull()
            .takeIf { it != null && it >= 0 }
            ?: throw MediaServiceException(
                ServiceFailure(FailureKind.PARSE, "Invalid Tautulli history cursor"),
            )
    }

    /**
     * When there is no rating key, the history id becomes the remote id.
     */
    private fun itemFor(entry: TautulliHistoryEntry): ItemRef =
        ItemRef(
            serviceId = serviceId,
            kind = itemKindFor(entry.mediaType),
            remoteId = RemoteId(entry.ratingKey ?: entry.historyId),
            parentId = entry.parentRatingKey?.takeIf(String::isNotBlank)?.let(::RemoteId),
        )

    private fun TautulliSession.toSnapshot(now: Instant): EntitySnapshot {
        val kind = itemKindFor(mediaType)
        // When there is no rating key, the session key stands in as the remote id, so a session
        // still gets a stable ref.
        val remoteId = RemoteId(ratingKey ?: sessionKey)
        val parentId = parentRatingKey?.takeIf(String::isNotBlank)?.let(::RemoteId)
        return EntitySnapshot(
            ref = ItemRef(serviceId, kind, remoteId, parentId = parentId),
            parentId = parentId,
            sortTime = startedAt,
            coarseState = state,
            payload = buildMap {
                put("title", EntityValue.Text(title))
                parentTitle?.let { put("parentTitle", EntityValue.Text(it)) }
                grandparentTitle?.let { put("grandparentTitle", EntityValue.Text(it)) }
                userName?.let { put("user", EntityValue.Text(it)) }
                put("sessionKey", EntityValue.Text(sessionKey))
                sessionId?.let { put("sessionId", EntityValue.Text(it)) }
                ratingKey?.let { put("ratingKey", EntityValue.Text(it)) }
                progressPercent?.let { put("progressPercent", EntityValue.Number(it)) }
            },
            etag = null,
            updatedAt = now,
        )
    }

    /**
     * Stat ids are prefixed with "stat:" under the HOST kind, which keeps them apart from media
     * rating keys.
     */
    private fun TautulliHomeStat.toSnapshot(now: Instant) =
        EntitySnapshot(
            ref = ItemRef(serviceId, ItemKind.HOST, RemoteId("stat:$id")),
            parentId = null,
            sortTime = null,
            coarseState = "statistic",
            payload = mapOf(
                "title" to EntityValue.Text(title),
                "rowCount" to EntityValue.Number(rowCount.toDouble()),
            ),
            etag = null,
            updatedAt = now,
        )

    /**
     * When the history row has no date, eventAt falls back to the refresh time.
     */
    private fun TautulliHistoryEntry.toTimelineEvent(item: ItemRef, now: Instant) =
        TimelineEvent(
            serviceId = serviceId,
            remoteEventId = historyId,
            item = item,
            eventAt = watchedAt ?: now,
            receivedAt = now,
            type = TimelineEventType.UNKNOWN,
            provenance = EventProvenance.SERVER_HISTORY,
            summary = "Played $title",
            details = buildMap {
                put("mediaType", TimelineValue.Text(mediaType))
                userName?.let { put("user", TimelineValue.Text(it)) }
                percentComplete?.let { put("percentComplete", TimelineValue.Number(it)) }
            },
            dedupeHash = historyHash(this),
        )

    private fun rejected(actionId: ActionId, message: String) =
        ActionResult(
            actionId,
            ActionOutcome.REJECTED,
            clock(),
            null,
            ServiceFailure(FailureKind.UNSUPPORTED, message),
        )

    private fun MediaJsonValue.Object.toHistoryEntry(): TautulliHistoryEntry? {
        // Rows with neither id nor history_id cannot form an event id and are skipped.
        val id = optionalString("id") ?: optionalString("history_id") ?: return null
        val ratingKey = optionalString("rating_key")
        // Duration arrives in seconds and is stored in milliseconds, so 90 becomes 90000.
        return TautulliHistoryEntry(
            historyId = id,
            referenceId = optionalString("reference_id"),
            ratingKey = ratingKey,
            parentRatingKey = optionalString("parent_rating_key"),
            grandparentRatingKey = optionalString("grandparent_rating_key"),
            mediaType = optionalString("media_type") ?: "unknown",
            title = optionalString("title") ?: "Unknown title",
            parentTitle = optionalString("parent_title"),
            grandparentTitle = optionalString("grandparent_title"),
            userName = optionalString("friendly_name") ?: optionalString("user"),
            watchedAt = optionalEpoch("date"),
            durationMillis = optionalLong("duration")?.times(1_000),
            percentComplete = optionalDouble("percent_complete") ?: optionalDouble("watched_percent"),
        )
    }

    private fun MediaJsonValue.Object.optionalEpoch(field: String): Instant? =
        optionalLong(field)?.let { runCatching { Instant.ofEpochSecond(it) }.getOrNull() }

    private data class TautulliIdentity(
        val version: String,
        val plexConfigured: Boolean,
    )

    private companion object {
        const val HISTORY_SYNC_STREAM = "tautulli-history"
        const val HISTORY_CURSOR_PREFIX = "tautulli-history:"
        const val MAX_CACHED_HISTORY_RECORDS = 5_000
    }
}

/** Service type id for Tautulli. */
const val TAUTULLI_SERVICE_TYPE = "tautulli"

/**
 * Maps a Tautulli `media_type` onto [ItemKind]: `movie`, `show` / `series`
 * and `episode`; anything else stays [ItemKind.UNKNOWN].
 */
internal fun itemKindFor(mediaType: String): ItemKind = when (mediaType.lowercase()) {
    "movie" -> ItemKind.MOVIE
    "show", "series" -> ItemKind.SERIES
    "episode" -> ItemKind.EPISODE
    else -> ItemKind.UNKNOWN
}

/**
 * Stable local id for a Tautulli history row: SHA-256 hex of its identifiers
 * and watch time.
 */
internal fun historyHash(entry: TautulliHistoryEntry): String =
    listOf(entry.historyId, entry.referenceId, entry.ratingKey, entry.watchedAt?.epochSecond)
        .joinToString("|")
        .let { key ->
            MessageDigest.getInstance("SHA-256")
                .digest(key.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
