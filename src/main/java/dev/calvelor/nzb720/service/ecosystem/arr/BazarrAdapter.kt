/*
 * Connects one Bazarr endpoint to the app's generic service contracts (health probe, sync, search,
 * actions, timeline) and to the subtitle gateway used for Bazarr-specific reads and requests.
 * Every request goes through a single ArrApiClient built from the same service, binding, transport
 * and clock. Sync and search walk only the movies list, while item refresh, history and subtitle
 * state also cover episodes, chosen per item by resourceFor. Paging is offset based: nextOffset
 * decides whether another page exists, MAX_PAGES caps loops, and cursors carry the next offset as
 * decimal text. Construction fails unless the binding belongs to the same service id.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EventPage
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
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.service.bazarr.BazarrEpisodeRecord
import dev.calvelor.nzb720.service.bazarr.BazarrMovieRecord
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleGateway
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleHistoryEntry
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleHistoryPage
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleRequest
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleState
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleTrack
import java.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/**
 * The clock stamps probe results, sync batches, search freshness and action results, and is also
 * handed to the API client, so a fixed clock makes every timestamp here repeatable.
 */
internal class BazarrAdapter(
    override val serviceId: ServiceId,
    private val binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter, TimelineSource, BazarrSubtitleGateway {
    /**
     * Shared by every method below; nothing else here holds mutable state between calls.
     */
    private val api = ArrApiClient(serviceId, binding, transport, clock)

    init {
        // Fails construction with IllegalArgumentException, so an adapter can never send requests
        // through another service's endpoint.
        require(binding.serviceId == serviceId) { "A Bazarr adapter may only use its own endpoint binding" }
    }

    /**
     * Rejects a context for another service or endpoint before any network call; otherwise one
     * status request decides between Unreachable, Incompatible and Compatible.
     */
    override suspend fun probe(context: RequestContext): ProbeResult {
        val now = clock.instant()
        if (context.serviceId != serviceId || context.endpointId != binding.endpointId) {
            return ProbeResult.Incompatible("The probe context is not bound to this service endpoint", now)
        }
        return when (val response = api.request(HttpMethod.GET, "/api/system/status")) {
            is ArrApiResult.Failure -> ProbeResult.Unreachable(response.failure, now)
            is ArrApiResult.Success -> {
                val status = response.body.asObject()
                val nested = status?.fields?.get("data")?.asObject()
                // The version may sit at the top level or inside a "data" object; the top-level
                // value wins when both are present, e.g. {"data":{"bazarr_version":"v"}} yields
                // "v" from the nested object.
                val version = status?.text("bazarr_version") ?: nested?.text("bazarr_version")
                // A successful response that lacks a non-blank version counts as the wrong kind of
                // server, not as an outage.
                if (version.isNullOrBlank()) {
                    ProbeResult.Incompatible("The server did not return a Bazarr identity and version", now)
                } else {
                    // The capability set is fixed and does not depend on the reported version;
                    // translation and subtitle modification are advertised as unavailable.
                    ProbeResult.Compatible(
                        version, setOf(
                            Capability("subtitle.movie-state", true),
                            Capability("subtitle.episode-state", true, "Episode state requires a known Sonarr episode id"),
                            Capability("subtitle.history", true),
                            Capability("subtitle.movie-search-missing", true),
                            Capability("subtitle.movie-scan", true),
                            Capability("subtitle.movie-sync", true),
                            Capability(
                                "subtitle.movie-request",
                                true,
                                "Requires an explicit language, forced, and hearing-impaired choice",
                            ),
                            Capability(
                                "subtitle.episode-request",
                                true,
                                "Requires exact Sonarr series and episode ids plus an explicit subtitle choice",
                            ),
                            Capability(
                                "subtitle.translate",
                                false,
                                "Bazarr does not publish a stable versioned translation endpoint",
                            ),
                            Capability(
                                "subtitle.modify",
                                false,
                                "Only documented subtitle search/download requests are supported",
                            ),
                        ), now,
                    )
                }
            }
        }
    }

    /**
     * Only Full, Kinds, Item and Attention are handled, and each branch returns a single batch; no
     * branch reports deletions or timeline events.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val now = clock.instant()
        return when (scope) {
            // Full ignores the cursor and reads every movie page in one call; fetchAll takes its
            // own timestamp instead of the one read above.
            SyncScope.Full -> fetchAll("movies", ItemKind.MOVIE)
            is SyncScope.Kinds -> refreshKinds(scope.kinds, cursor, now)
            is SyncScope.Item -> refreshItem(scope.ref, now)
            // Attention resumes from the cursor only when its stream is "bazarr-movies"; any other
            // or missing cursor restarts at offset 0.
            SyncScope.Attention -> refreshPage("movies", ItemKind.MOVIE, cursorFor("bazarr-movies", cursor), now)
        }
    }

    /**
     * Returns an empty flow when the query names source services and this one is not among them;
     * an empty source set means every service.
     */
    override fun search(query: SearchQuery): Flow<SearchPage> =
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) emptyFlow()
        else flow {
            // Movies are the only searchable kind here, so a query limited to other kinds emits
            // nothing.
            listOf("movies" to ItemKind.MOVIE)
                .filter { (_, kind) -> query.kinds.isEmpty() || kind in query.kinds }
                .forEach { (path, kind) ->
                    var offset = 0
                    // The post-increment check allows at most MAX_PAGES requests per kind, which
                    // bounds the loop if the server keeps reporting more data.
                    var pages = 0
                    while (pages++ < MAX_PAGES) {
                        val response = api.request(
                            HttpMethod.GET,
                            "/api/$path?start=$offset&length=${query.pageSize}",
                        )
                        // Any failed request ends the whole flow quietly; pages already emitted
                        // stay with the collector.
                        if (response !is ArrApiResult.Success) return@flow
                        val records = response.body.recordsOrSelf()
                        // Title matching happens on the client after each page is fetched, so a
                        // page can emit zero results while its cursor still advances; an empty
                        // search text matches every titled record.
                        val results = records.mapNotNull { searchResult(it, kind, query.text) }
                        val total = response.body.asObject()?.totalRecords()
                        // Example with pageSize 50 and total 120: offset 0 gives 50, offset 50
                        // gives 100, and offset 100 returns 20 records and stops because 150 is
                        // not below 120.
                        val next = offset.nextOffset(records.size, query.pageSize, total)
                        emit(SearchPage(results, serviceId, next?.let { PageCursor(it.toString()) }))
                        // A null next offset ends paging for this kind after its last page has
                        // been emitted.
                        next ?: break
                        offset = next
                    }
                }
        }

    /**
     * Without a target the action is refused before its type is checked.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult {
        val item = action.target
            ?: return unsupported(actionId, clock, "A Bazarr subtitle action needs a movie or episode target")
        val job = when (action.type) {
            // Search and retry both map to the search-missing job; every type not listed is
            // refused with a message naming that type.
            ActionType.SEARCH, ActionType.RETRY -> BazarrSubtitleJob.SEARCH_MISSING
            ActionType.RECHECK -> BazarrSubtitleJob.SCAN
            ActionType.IMPORT -> BazarrSubtitleJob.SYNC
            else -> return unsupported(
                actionId,
                clock,
                "Bazarr ${action.type.name.lowercase()} is unavailable until its server version advertises a stable endpoint",
            )
        }
        // Parameters are checked after the type mapping, so an unsupported type is reported first
        // even when parameters were also given.
        if (action.parameters.isNotEmpty()) {
            return unsupported(actionId, clock, "Bazarr subtitle jobs take their movie or episode identifier from the target")
        }
        // Reuses the public job path, which also refuses episode targets and targets from other
        // services.
        return runSubtitleJob(item, job, actionId)
    }

    /**
     * Items from another service or of a kind without a resource get an empty page marked as the
     * end.
     */
    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        val resource = resourceFor(item) ?: return EventPage(emptyList(), null, true)
        // A negative numeric cursor falls back to offset 0, e.g. "-5" reads the first page.
        val offset = page?.opaqueValue?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
        // A non-numeric cursor such as "abc" yields an empty final page without contacting the
        // server.
        if (page != null && page.opaqueValue.toIntOrNull() == null) return EventPage(emptyList(), null, true)
        // A failed request gives an empty page that is not marked final, leaving the caller free
        // to ask again.
        return when (
            val response =
                api.request(
                    HttpMethod.GET,
                    "/api/${resource.path}/history?${resource.historyIdParameter}=${item.remoteId.value.encoded()}&start=$offset&length=100",
                )
        ) {
            is ArrApiResult.Failure -> EventPage(emptyList(), null, false)
            is ArrApiResult.Success -> {
                val records = response.body.recordsOrSelf()
                // The page length is fixed at 100, matching the length sent in the request.
                val next = offset.nextOffset(records.size, 100, response.body.asObject()?.totalRecords())
                // receivedAt is read from the clock once per record, and the events are sorted
                // before the page is built; the page is final exactly when no next offset exists.
                EventPage(
                    records.map { record ->
                        record.historyEvent(
                            serviceId = serviceId,
                            item = item,
                            receivedAt = clock.instant(),
                        )
                    }
                        .sortedEvents(), next?.let { PageCursor(it.toString()) }, next == null
                )
            }
        }
    }

    /**
     * Public entry point for subtitle jobs; each job becomes one PATCH to the item's resource with
     * an "action" field plus the item id.
     */
    suspend fun runSubtitleJob(item: ItemRef, job: BazarrSubtitleJob, actionId: ActionId): ActionResult {
        val resource = resourceFor(item)
            ?: return unsupported(actionId, clock, "Bazarr only manages movie and episode subtitles")
        // Episode resources have no action id parameter, so every episode job ends here as
        // unsupported.
        val actionIdParameter = resource.actionIdParameter
            ?: return unsupported(
                actionId,
                clock,
                "Bazarr exposes episode subtitle state and history but no documented episode mutation endpoint",
            )
        // All three jobs use PATCH; only the action string differs.
        val (method, action) =
            when (job) {
                BazarrSubtitleJob.SEARCH_MISSING -> HttpMethod.PATCH to "search-missing"
                BazarrSubtitleJob.SCAN -> HttpMethod.PATCH to "scan-disk"
                BazarrSubtitleJob.SYNC -> HttpMethod.PATCH to "sync"
            }
        // The id is sent as text here, whereas subtitle requests send numeric ids as JSON numbers
        // through idValue.
        val body = ArrJson.Object(
            linkedMapOf(
                "action" to ArrJson.Text(action),
                actionIdParameter to ArrJson.Text(item.remoteId.value),
            ),
        )
        // The action id is passed along with the request, and any success body is ignored.
        return when (val response = api.request(method, "/api/${resource.path}", body, actionId)) {
            is ArrApiResult.Failure -> failedResult(actionId, response.failure, clock)
            is ArrApiResult.Success -> completedResult(actionId, clock)
        }
    }

    /**
     * The server may return other movies, so only a parsed record with the exact Radarr id is
     * kept; no match is a successful null, not a failure.
     */
    override suspend fun movie(radarrId: RemoteId): Result<BazarrMovieRecord?> =
        when (val response = api.request(HttpMethod.GET, "/api/movies?radarrid[]=${radarrId.value.encoded()}")) {
            is ArrApiResult.Failure -> Result.failure(BazarrRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(
                response.body.recordsOrSelf()
                    .asSequence()
                    .mapNotNull(::movieRecord)
                    .firstOrNull { record -> record.radarrId == radarrId },
            )
        }

    /**
     * Only the episode id goes into the query, yet a record must match both the episode and the
     * series id to be returned.
     */
    override suspend fun episode(sonarrEpisodeId: RemoteId, sonarrSeriesId: RemoteId): Result<BazarrEpisodeRecord?> =
        when (val response = api.request(HttpMethod.GET, "/api/episodes?episodeid[]=${sonarrEpisodeId.value.encoded()}")) {
            is ArrApiResult.Failure -> Result.failure(BazarrRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(
                response.body.recordsOrSelf().asSequence().mapNotNull(::episodeRecord)
                    .firstOrNull { episode ->
                        episode.sonarrEpisodeId == sonarrEpisodeId && episode.sonarrSeriesId == sonarrSeriesId
                    },
            )
        }

    /**
     * Records that cannot be parsed or that belong to another series are dropped after the
     * request.
     */
    override suspend fun seriesEpisodes(sonarrSeriesId: RemoteId): Result<List<BazarrEpisodeRecord>> =
        when (val response = api.request(HttpMethod.GET, "/api/episodes?seriesid[]=${sonarrSeriesId.value.encoded()}")) {
            is ArrApiResult.Failure -> Result.failure(BazarrRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(
                response.body.recordsOrSelf().mapNotNull(::episodeRecord)
                    .filter { it.sonarrSeriesId == sonarrSeriesId },
            )
        }

    /**
     * Movies and episodes share one history reader; only the resource and id parameter name
     * differ.
     */
    override suspend fun movieHistory(radarrId: RemoteId, offset: Int): Result<BazarrSubtitleHistoryPage> =
        subtitleHistory("movies", "radarrid", radarrId, offset)

    override suspend fun episodeHistory(sonarrEpisodeId: RemoteId, offset: Int): Result<BazarrSubtitleHistoryPage> =
        subtitleHistory("episodes", "episodeid", sonarrEpisodeId, offset)

    override suspend fun requestMovieSubtitle(radarrId: RemoteId, request: BazarrSubtitleRequest): Result<Unit> =
        requestSubtitle("movies", subtitleRequestBody("radarrid", radarrId, request))

    /**
     * Episode requests carry both Sonarr ids plus the explicit language, forced and
     * hearing-impaired choices.
     */
    override suspend fun requestEpisodeSubtitle(
        sonarrSeriesId: RemoteId,
        sonarrEpisodeId: RemoteId,
        request: BazarrSubtitleRequest,
    ): Result<Unit> {
        // Built inline because episodes need two id fields, unlike the single-id
        // subtitleRequestBody.
        val body = ArrJson.Object(linkedMapOf(
            "seriesid" to sonarrSeriesId.idValue(),
            "episodeid" to sonarrEpisodeId.idValue(),
            "language" to ArrJson.Text(request.language),
            "forced" to ArrJson.Flag(request.forced),
            "hi" to ArrJson.Flag(request.hearingImpaired),
        ))
        // Both request paths PATCH "/api/<resource>/subtitles" and report success without reading
        // a body.
        return requestSubtitle("episodes", body)
    }

    private suspend fun subtitleHistory(
        resource: String,
        idParameter: String,
        id: RemoteId,
        offset: Int,
    ): Result<BazarrSubtitleHistoryPage> {
        // A negative offset is rejected before any request, unlike events, which reads the first
        // page instead.
        if (offset < 0) return Result.failure(IllegalArgumentException("History offset cannot be negative"))
        val path = "/api/$resource/history?$idParameter=${id.value.encoded()}&start=$offset&length=100"
        return when (val response = api.request(HttpMethod.GET, path)) {
            is ArrApiResult.Failure -> Result.failure(BazarrRequestException(response.failure))
            is ArrApiResult.Success -> {
                val records = response.body.recordsOrSelf()
                val next = offset.nextOffset(records.size, 100, response.body.asObject()?.totalRecords())
                // next is null once the last page has been read; every record becomes an entry,
                // with fallbacks for missing fields.
                Result.success(BazarrSubtitleHistoryPage(records.map(::subtitleHistoryEntry), next))
            }
        }
    }

    private suspend fun requestSubtitle(resource: String, body: ArrJson.Object): Result<Unit> =
        when (val response = api.request(HttpMethod.PATCH, "/api/$resource/subtitles", body = body)) {
            is ArrApiResult.Failure -> Result.failure(BazarrRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(Unit)
        }

    /**
     * Builds the single-id subtitle request body; linkedMapOf keeps the id first, then language,
     * forced and hi.
     */
    private fun subtitleRequestBody(
        idParameter: String,
        id: RemoteId,
        request: BazarrSubtitleRequest,
    ): ArrJson.Object = ArrJson.Object(
        linkedMapOf(
            idParameter to id.idValue(),
            "language" to ArrJson.Text(request.language),
            "forced" to ArrJson.Flag(request.forced),
            "hi" to ArrJson.Flag(request.hearingImpaired),
        ),
    )

    // Non-negative numeric ids are sent as JSON numbers, anything else as text.
    private fun RemoteId.idValue(): ArrJson {
        // Examples: "42" becomes the number 42, while "-3" and "abc" both go out as text.
        val numeric = value.toLongOrNull()
        return if (numeric != null && numeric >= 0L) ArrJson.Number(numeric.toString()) else ArrJson.Text(value)
    }

    /**
     * Records without a usable Radarr id are skipped, so callers see only addressable movies.
     */
    private fun movieRecord(record: ArrJson.Object): BazarrMovieRecord? {
        val id = record.text("radarrId")?.toRemoteIdOrNull() ?: return null
        return BazarrMovieRecord(
            radarrId = id,
            title = record.text("title", "sceneName"),
            subtitles = record.subtitleState(),
        )
    }

    /**
     * Both Sonarr ids are required; a record missing either one is skipped.
     */
    private fun episodeRecord(record: ArrJson.Object): BazarrEpisodeRecord? {
        val id = record.text("sonarrEpisodeId")?.toRemoteIdOrNull() ?: return null
        val seriesId = record.text("sonarrSeriesId")?.toRemoteIdOrNull() ?: return null
        return BazarrEpisodeRecord(
            sonarrEpisodeId = id,
            sonarrSeriesId = seriesId,
            title = record.text("title", "sceneName", "seriesTitle"),
            subtitles = record.subtitleState(),
            seasonNumber = record.number("season", "seasonNumber")?.toInt(),
        )
    }

    /**
     * Each field tries several key spellings in order; the summary falls back to "Subtitle
     * activity" so an entry always has text.
     */
    private fun subtitleHistoryEntry(record: ArrJson.Object): BazarrSubtitleHistoryEntry =
        BazarrSubtitleHistoryEntry(
            remoteEventId = record.text("id", "historyId"),
            eventAt = record.text("date", "eventDate", "timestamp")?.toInstantOrNull(),
            summary = record.text("message", "description", "title", "action") ?: "Subtitle activity",
            language = record.text("language", "languageCode"),
            action = record.text("action", "eventType", "type"),
        )

    /**
     * Available tracks are gathered from three possible keys and missing tracks from two.
     */
    private fun ArrJson.Object.subtitleState(): BazarrSubtitleState = BazarrSubtitleState(
        available = tracks("subtitles", "downloadedSubtitles", "downloaded_subtitles"),
        missing = tracks("missingSubtitles", "missing_subtitles"),
    )

    /**
     * Tracks from all keys are combined, and distinct removes equal tracks that appear under more
     * than one key.
     */
    private fun ArrJson.Object.tracks(vararg keys: String): List<BazarrSubtitleTrack> =
        keys.flatMap { key -> tracksFromValue(fields[key]) }
            .distinct()

    /**
     * Recursive: arrays flatten, objects yield a track or fan out by key, and text yields a single
     * track; numbers, flags and absent values yield nothing.
     */
    private fun tracksFromValue(value: ArrJson?, defaultLanguage: String? = null): List<BazarrSubtitleTrack> =
        when (value) {
            is ArrJson.Array -> value.values.flatMap { item -> tracksFromValue(item, defaultLanguage) }
            is ArrJson.Object -> {
                // The first key present supplies the language; an inherited map key is used only
                // when none is present.
                val language = value.text("language", "languageCode", "language_code", "code", "name")
                    ?: defaultLanguage
                if (language != null) {
                    listOf(
                        BazarrSubtitleTrack(
                            language = language,
                            forced = value.flag("forced") ?: false,
                            hearingImpaired = value.flag("hi", "hearing_impaired") ?: false,
                            state = value.text("state", "status"),
                        ),
                    )
                } else {
                    // An object with no language field is treated as a map keyed by language, so
                    // each key becomes the default language for its value, e.g. {"en": "missing"}
                    // yields an "en" track whose state is "missing".
                    value.fields.flatMap { (key, item) -> tracksFromValue(item, defaultLanguage = key) }
                }
            }

            is ArrJson.Text ->
                if (defaultLanguage != null) {
                    // Inside a language-keyed map the text is the track's state, e.g.
                    // {"en":"missing"} gives language "en" with state "missing".
                    listOf(BazarrSubtitleTrack(defaultLanguage, state = value.value))
                } else {
                    // Bare text, e.g. ["en","fr"], is taken as the language itself, with the
                    // track's default flags and state.
                    listOf(BazarrSubtitleTrack(value.value))
                }

            else -> emptyList()
        }

    /**
     * A cursor takes precedence over the requested kinds; only the "bazarr-movies" stream can be
     * resumed, and any other stream yields an empty batch.
     */
    private suspend fun refreshKinds(
        kinds: Set<ItemKind>,
        cursor: SyncCursor?,
        now: java.time.Instant,
    ): SyncBatch {
        if (cursor != null) return when (cursor.stream) {
            "bazarr-movies" -> refreshPage("movies", ItemKind.MOVIE, cursorFor(cursor.stream, cursor), now)
            else -> emptyBatch(now)
        }
        // Without a cursor only MOVIE contributes a page, so kinds without MOVIE produce an empty
        // merged batch.
        val batches = buildList {
            if (ItemKind.MOVIE in kinds) add(refreshPage("movies", ItemKind.MOVIE, 0, now))
        }
        return merge(now, batches)
    }

    /**
     * Looks up one item by its id filter with length 1; items from another service or of another
     * kind give an empty batch.
     */
    private suspend fun refreshItem(item: ItemRef, now: java.time.Instant): SyncBatch {
        val resource = resourceFor(item) ?: return emptyBatch(now)
        // The "[]" suffix is appended before encoding, so the filter name is sent encoded along
        // with its brackets.
        val response =
            api.request(
                HttpMethod.GET,
                "/api/${resource.path}?${(resource.listIdParameter + "[]").encoded()}=${item.remoteId.value.encoded()}&start=0&length=1",
            )
        // A failed lookup gives an empty batch rather than marking the item deleted.
        if (response !is ArrApiResult.Success) return emptyBatch(now)
        // Episode snapshots receive the "sonarrSeriesId" parent key; movie snapshots get none.
        return SyncBatch(
            response.body.recordsOrSelf().mapNotNull { record ->
                entitySnapshot(serviceId, item.kind, record, resource.parentKeys)
            },
            emptySet(),
            emptyList(),
            null,
            now,
        )
    }

    /**
     * Reads at most MAX_PAGES pages of 100, up to 10,000 records; a failed page ends the loop and
     * returns what was collected so far.
     */
    private suspend fun fetchAll(path: String, kind: ItemKind): SyncBatch {
        val now = clock.instant()
        val snapshots = mutableListOf<EntitySnapshot>()
        var offset = 0
        var pages = 0
        while (pages++ < MAX_PAGES) {
            val response = api.request(HttpMethod.GET, "/api/$path?start=$offset&length=100")
            if (response !is ArrApiResult.Success) break
            val records = response.body.recordsOrSelf()
            snapshots += records.mapNotNull { entitySnapshot(serviceId, kind, it) }
            // A null next offset ends the loop; the batch carries no cursor because it already
            // covers the whole list.
            val next = offset.nextOffset(records.size, 100, response.body.asObject()?.totalRecords()) ?: break
            offset = next
        }
        return SyncBatch(snapshots, emptySet(), emptyList(), null, now)
    }

    /**
     * Reads one page of 100 and hands back a cursor for the next one when more data exists.
     */
    private suspend fun refreshPage(path: String, kind: ItemKind, offset: Int, now: java.time.Instant): SyncBatch =
        when (val response = api.request(HttpMethod.GET, "/api/$path?start=$offset&length=100")) {
            !is ArrApiResult.Success -> emptyBatch(now)
            is ArrApiResult.Success -> {
                val records = response.body.recordsOrSelf()
                val next = offset.nextOffset(records.size, 100, response.body.asObject()?.totalRecords())
                SyncBatch(
                    records.mapNotNull { entitySnapshot(serviceId, kind, it) },
                    emptySet(),
                    emptyList(),
                    next?.let { SyncCursor("bazarr-$path", it.toString()) },
                    now,
                )
            }
        }

    /**
     * Returns null when a record has no title or its title does not contain the search text,
     * ignoring case.
     */
    private fun searchResult(record: ArrJson.Object, kind: ItemKind, term: String): SearchResult? {
        val title = record.text("title", "sceneName", "seriesTitle", "name") ?: return null
        if (!title.contains(term, ignoreCase = true)) return null
        // "id" is tried first, so the item reference may use that field rather than the Radarr id;
        // with no usable id the result has no item reference.
        val id = record.text("id", "radarrId", "sonarrEpisodeId")
        return SearchResult(
            item = id?.toRemoteIdOrNull()?.let { ItemRef(serviceId, kind, it) },
            sourceServiceId = serviceId,
            title = title,
            subtitle = record.text("path", "seriesTitle"),
            freshness = clock.instant(),
            cached = false,
            actions =
                setOf(
                    ActionType.SEARCH,
                    ActionType.RECHECK,
                    ActionType.IMPORT,
                ),
        )
    }

    /**
     * Maps an item to the request parameters for its resource; other services and kinds other than
     * movie and episode get null.
     */
    private fun resourceFor(item: ItemRef): Resource? {
        if (item.serviceId != serviceId) return null
        return when (item.kind) {
            // Movies use "radarrid" for listing, actions and history.
            ItemKind.MOVIE -> Resource("movies", "radarrid", "radarrid", "radarrid", emptyArray())
            ItemKind.EPISODE ->
                Resource(
                    // Bazarr's episode resource exposes subtitle state and history, but publishes no episode mutation route.
                    "episodes",
                    "episodeid",
                    null,
                    "episodeid",
                    parentKeys = arrayOf("sonarrSeriesId"),
                )

            else -> null
        }
    }

    /**
     * Any missing, foreign, non-numeric or negative cursor restarts at 0, e.g. "abc" or "-1" both
     * give 0.
     */
    private fun cursorFor(stream: String, cursor: SyncCursor?): Int =
        if (cursor == null || cursor.stream != stream) 0
        else cursor.opaqueValue.toIntOrNull()?.takeIf { it >= 0 } ?: 0

    /**
     * Returns the next offset, or null when paging should stop; a known total takes precedence
     * over the size of the page.
     */
    private fun Int.nextOffset(count: Int, size: Int, total: Int?): Int? =
        when {
            // An empty page always stops, even if the total claims more records.
            count == 0 -> null
            total != null -> (this + size).takeIf { it < total }
            // Without a total, a full page means there may be more, e.g. 100 records of 100 at
            // offset 200 gives 300; a short page stops.
            count >= size -> this + size
            else -> null
        }

    /**
     * Upserts and events are concatenated in batch order, deletions are deduplicated, and the
     * first non-null cursor wins.
     */
    private fun merge(now: java.time.Instant, batches: List<SyncBatch>): SyncBatch =
        SyncBatch(
            batches.flatMap { it.upserts },
            batches.flatMapTo(LinkedHashSet()) { it.deleted },
            batches.flatMap { it.timelineEvents },
            batches.firstNotNullOfOrNull { it.nextCursor },
            now,
        )

    private fun emptyBatch(now: java.time.Instant): SyncBatch =
        SyncBatch(emptyList(), emptySet(), emptyList(), null, now)

    /**
     * Per-kind request parameters: list filter name, action id name (null when the kind has no
     * action route), history filter name, and parent keys copied into snapshots.
     */
    private data class Resource(
        val path: String,
        val listIdParameter: String,
        val actionIdParameter: String?,
        val historyIdParameter: String,
        val parentKeys: Array<String>,
    )

    private companion object {
        // Caps the number of page requests made by search and by fetchAll.
        const val MAX_PAGES = 100
    }
}
