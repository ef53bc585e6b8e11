/*
 * Adapts one Prowlarr endpoint to the app's service adapter and timeline interfaces by turning
 * probes, syncs, searches, actions and history reads into /api/v1 calls made through a single
 * ArrApiClient. Probe checks the server's identity and version, then enables or disables the
 * schema-dependent capabilities depending on whether the schema endpoint answers. Search pages
 * through results and caches every full release record by guid in a concurrent map. Grab only
 * posts back a record from that map, so it works only after a search on this same instance has
 * seen the guid. All writes go through mutation(), which turns request failures into failed
 * results and picks either a command result or a completed result.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ProbeResult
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
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpMethod

import java.time.Clock
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/**
 * The endpoint binding must belong to the same service id as the adapter, which init checks, so
 * every request made through api targets this service's own endpoint.
 */
class ProwlarrAdapter(
    override val serviceId: ServiceId,
    private val binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter, TimelineSource {
    /**
     * The one client shared by every request in the adapter, built from the same service id,
     * binding, transport and clock.
     */
    private val api = ArrApiClient(serviceId, binding, transport, clock)

    // Complete release records from searches, keyed by guid, so a later grab can post them back.
    private val cachedReleases: MutableMap<String, ArrJson.Object> = ConcurrentHashMap()

    init {
        // A mismatched binding throws IllegalArgumentException at construction, so no adapter
        // instance ever exists for the wrong endpoint.
        require(binding.serviceId == serviceId) { "A Prowlarr adapter may only use its own endpoint binding" }
    }

    override suspend fun probe(context: RequestContext): ProbeResult {
        val checkedAt = clock.instant()
        // A context for another service or endpoint is refused before any network call is made.
        if (context.serviceId != serviceId || context.endpointId != binding.endpointId) {
            return ProbeResult.Incompatible("The probe context is not bound to this service endpoint", checkedAt)
        }
        // A transport failure means Unreachable, while a success whose body is not a JSON object
        // falls through the elvis and counts as Incompatible.
        val status = when (val response = api.request(HttpMethod.GET, "/api/v1/system/status")) {
            is ArrApiResult.Failure -> return ProbeResult.Unreachable(response.failure, checkedAt)
            is ArrApiResult.Success -> response.body.asObject()
        } ?: return ProbeResult.Incompatible("The server returned an invalid Prowlarr status", checkedAt)
        val product = status.text("appName", "appname")
        // Kotlin's nullable equals returns false for a null product, so a status without appName
        // or appname is reported as "an unknown product".
        if (!product.equals("Prowlarr", ignoreCase = true)) {
            return ProbeResult.Incompatible(
                "The server identified itself as ${product ?: "an unknown product"}, not Prowlarr",
                checkedAt,
            )
        }
        val version = status.text("version")
            ?: return ProbeResult.Incompatible("The server did not return a Prowlarr version", checkedAt)
        // This second request only switches capabilities on or off; any failure here, whatever its
        // cause, still leaves the probe Compatible.
        val schemaAvailable = api.request(HttpMethod.GET, "/api/v1/indexer/schema") is ArrApiResult.Success
        // Stats, history, search and grab are always reported as available, whatever the schema
        // check returned.
        return ProbeResult.Compatible(
            version,
            setOf(
                Capability(
                    "indexer.schema",
                    schemaAvailable,
                    if (schemaAvailable) null else "Schema endpoint is unavailable for this server version or role",
                ),
                Capability(
                    "indexer.crud",
                    schemaAvailable,
                    if (!schemaAvailable) "Schema is required before constructing an indexer" else null,
                ),
                Capability("indexer.test", schemaAvailable),
                Capability("indexer.stats", true),
                Capability("indexer.history", true),
                Capability("indexer.search", true),
                Capability("indexer.grab", true, "Requires cached guid and indexerId"),
            ),
            checkedAt,
        )
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val now = clock.instant()
        return when (scope) {
            // Full and Attention both re-list every indexer, and a Kinds scope without INDEXER
            // returns an empty batch with no request.
            SyncScope.Full, SyncScope.Attention -> listIndexersBatch(now)
            is SyncScope.Kinds ->
                if (ItemKind.INDEXER in scope.kinds) listIndexersBatch(now) else emptyBatch(now)
            is SyncScope.Item -> refreshIndexer(scope.ref, now)
        }
    }

    override fun search(query: SearchQuery): Flow<SearchPage> {
        // An empty sourceServices set means every service is asked, so this adapter opts out only
        // when other services are named and it is not among them.
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) return emptyFlow()
        return flow {
            var offset = 0
            var pages = 0
            // The loop stops after at most MAX_SEARCH_PAGES pages, even if the server keeps
            // returning full pages.
            while (pages < MAX_SEARCH_PAGES) {
                val response = api.request(
                    HttpMethod.GET,
                    "/api/v1/search?query=${query.text.encoded()}&type=search&limit=${query.pageSize}&offset=$offset",
                )
                // A failed page ends the flow quietly, and any pages already emitted stay with the
                // collector.
                if (response !is ArrApiResult.Success) return@flow
                val records = response.body.recordsOrSelf()
                records.forEach {
                    val guid = it.text("guid", "id")
                    // Each record is cached under its guid, or its id when there is no guid, and a
                    // later search overwrites an entry with the same key. Records without a title
                    // are still cached here, even though searchResult drops them from the page.
                    if (!guid.isNullOrBlank()) cachedReleases[guid] = it
                }
                // A short page marks the end. With pageSize 50, a full page of 50 at offset 0
                // gives nextOffset 50, and a page of 30 gives null.
                val nextOffset = if (records.size < query.pageSize) null else offset + records.size
                emit(SearchPage(records.mapNotNull { it.searchResult() }, serviceId, nextOffset?.toString()?.let(::PageCursor)))
                if (nextOffset == null) return@flow
                offset = nextOffset
                pages += 1
            }
        }
    }

    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = when (action.type) {
        ActionType.ADD -> unsupported(
            actionId,
            clock,
            "Prowlarr add requires schema-backed fields; call createIndexer with ProwlarrIndexerDraft",
        )
        ActionType.EDIT, ActionType.SET_PRIORITY -> editIndexer(action, actionId)
        ActionType.DELETE -> deleteIndexer(action, actionId)
        ActionType.RETRY -> testIndexerAction(action, actionId)
        ActionType.GRAB -> grab(action, actionId)
        else -> unsupported(actionId, clock, "Prowlarr does not expose ${action.type.name.lowercase()} as an indexer action")
    }

    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        if (item.serviceId != serviceId || item.kind != ItemKind.INDEXER) {
            return EventPage(emptyList(), null, isComplete = true)
        }
        // No cursor means page 1, while a cursor that is not an integer of at least 1 returns an
        // empty, complete page with no request.
        val pageNumber = page?.opaqueValue?.toIntOrNull()?.takeIf { it >= 1 }
            ?: if (page == null) 1 else return EventPage(emptyList(), null, isComplete = true)
        val response = api.request(
            HttpMethod.GET,
            "/api/v1/history?indexerIds=${item.remoteId.value.encoded()}&page=$pageNumber&pageSize=100",
        )
        // A failed request is reported as incomplete rather than complete, so a caller can tell it
        // apart from an indexer with no history.
        if (response !is ArrApiResult.Success) return EventPage(emptyList(), null, isComplete = false)
        val records = response.body.recordsOrSelf()
        val envelope = response.body.asObject()
        // The page size is fixed at 100. On page 2 with totalRecords 250, 200 < 250 gives cursor
        // "3"; on page 3, 300 is not below 250, so there is no next page. A non-object body or a
        // missing total also ends the paging.
        val nextPage = envelope?.totalRecords()
            ?.takeIf { pageNumber * 100 < it }
            ?.let { PageCursor((pageNumber + 1).toString()) }
        return EventPage(
            records.map { it.historyEvent(serviceId, item, clock.instant()) }.sortedEvents(),
            nextPage,
            isComplete = nextPage == null,
        )
    }

    /**
     * Request failures are wrapped in ProwlarrRequestException, and entries that schema() cannot
     * read are dropped from the list.
     */
    internal suspend fun indexerSchemas(): Result<List<ProwlarrIndexerSchema>> {
        return when (val response = api.request(HttpMethod.GET, "/api/v1/indexer/schema")) {
            is ArrApiResult.Failure -> Result.failure(ProwlarrRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(response.body.recordsOrSelf().mapNotNull { it.schema() })
        }
    }

    /**
     * The draft is sent without an id, and a success becomes a plain completed result instead of a
     * parsed command result.
     */
    internal suspend fun createIndexer(
        draft: ProwlarrIndexerDraft,
        actionId: ActionId,
    ): ActionResult = mutation(HttpMethod.POST, "/api/v1/indexer", draft.toJson(), actionId, command = false)

    internal suspend fun updateIndexer(
        id: String,
        draft: ProwlarrIndexerDraft,
        actionId: ActionId,
    ): ActionResult {
        // A blank id is refused before any request, because it would otherwise produce a PUT to
        // the collection path.
        if (id.isBlank()) return unsupported(actionId, clock, "An indexer id is required")
        return mutation(
            HttpMethod.PUT,
            "/api/v1/indexer/${id.encoded()}",
            draft.toJson(id),
            actionId,
            command = false,
        )
    }

    /**
     * The test endpoint expects the full indexer record, so the current record is fetched first
     * and posted unchanged. command = true makes commandResult interpret the response body.
     */
    suspend fun testIndexer(id: String, actionId: ActionId): ActionResult {
        if (id.isBlank()) return unsupported(actionId, clock, "An indexer id is required")
        val indexer = when (val response = api.request(HttpMethod.GET, "/api/v1/indexer/${id.encoded()}")) {
            is ArrApiResult.Failure -> return failedResult(actionId, response.failure, clock)
            is ArrApiResult.Success -> response.body.asObject()
        } ?: return failedResult(actionId, ServiceFailure(FailureKind.PARSE, "The server returned an invalid indexer"), clock)
        return mutation(HttpMethod.POST, "/api/v1/indexer/test", indexer, actionId, command = true)
    }

    internal suspend fun indexerStats(): Result<List<ProwlarrIndexerStats>> {
        return when (val response = api.request(HttpMethod.GET, "/api/v1/indexerstats")) {
            is ArrApiResult.Failure -> Result.failure(ProwlarrRequestException(response.failure))
            // Prowlarr answers with an object whose indexers array holds the stats.
            is ArrApiResult.Success -> Result.success(
                (response.body.asObject()?.fields?.get("indexers") ?: response.body).recordsOrSelf().mapNotNull { it.stats() },
            )
        }
    }

    /**
     * A failed request yields the same empty batch as a server with no indexers. Records that
     * entitySnapshot cannot map are dropped, and the batch carries no cursor.
     */
    private suspend fun listIndexersBatch(now: Instant): SyncBatch {
        val response = api.request(HttpMethod.GET, "/api/v1/indexer")
        if (response !is ArrApiResult.Success) return emptyBatch(now)
        return SyncBatch(response.body.recordsOrSelf().mapNotNull { entitySnapshot(serviceId, ItemKind.INDEXER, it) }, emptySet(), emptyList(), null, now)
    }

    private suspend fun refreshIndexer(item: ItemRef, now: Instant): SyncBatch {
        // A ref for another service or a non-indexer kind gets an empty batch with no request.
        if (item.serviceId != serviceId || item.kind != ItemKind.INDEXER) return emptyBatch(now)
        val response = api.request(HttpMethod.GET, "/api/v1/indexer/${item.remoteId.value.encoded()}")
        if (response !is ArrApiResult.Success) return emptyBatch(now)
        val snapshot = response.body.asObject()?.let { entitySnapshot(serviceId, ItemKind.INDEXER, it) }
        return SyncBatch(listOfNotNull(snapshot), emptySet(), emptyList(), null, now)
    }

    private suspend fun deleteIndexer(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target
            ?: return unsupported(actionId, clock, "A Prowlarr delete requires an indexer target")
        // Delete takes no parameters, so any extra parameter makes the whole action unsupported
        // instead of being ignored.
        if (target.serviceId != serviceId || target.kind != ItemKind.INDEXER || action.parameters.isNotEmpty()) {
            return unsupported(actionId, clock, "Prowlarr delete accepts only an indexer target")
        }
        return mutation(
            HttpMethod.DELETE,
            "/api/v1/indexer/${target.remoteId.value.encoded()}",
            null,
            actionId,
            command = false,
        )
    }

    private suspend fun editIndexer(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target
            ?: return unsupported(actionId, clock, "A Prowlarr edit requires an indexer target")
        if (target.serviceId != serviceId || target.kind != ItemKind.INDEXER) {
            return unsupported(actionId, clock, "The target is not a Prowlarr indexer")
        }
        // Only enable, priority and name may appear in the patch; when actionParameters returns
        // null, the edit is refused.
        val patch = actionParameters(action.parameters, setOf("enable", "priority", "name"))
            ?: return unsupported(actionId, clock, "Only enable, priority, and name are safe generic Prowlarr edits")
        // SET_PRIORITY must carry priority, whereas EDIT may change any subset of the three
        // allowed fields.
        if (action.type == ActionType.SET_PRIORITY && "priority" !in patch.fields) {
            return unsupported(actionId, clock, "SET_PRIORITY requires priority")
        }
        val current = when (val response = api.request(HttpMethod.GET, "/api/v1/indexer/${target.remoteId.value.encoded()}")) {
            is ArrApiResult.Failure -> return failedResult(actionId, response.failure, clock)
            is ArrApiResult.Success -> response.body.asObject()
        } ?: return failedResult(actionId, ServiceFailure(FailureKind.PARSE, "The server returned an invalid indexer"), clock)
        // The patch overwrites only its own keys on the fetched record, so the PUT carries the
        // whole indexer. For example, priority 10 replaces 25 while name and every other field
        // stay as read.
        current.fields.putAll(patch.fields)
        return mutation(HttpMethod.PUT, "/api/v1/indexer/${target.remoteId.value.encoded()}", current, actionId, command = false)
    }

    private suspend fun testIndexerAction(action: ServiceAction, actionId: ActionId): ActionResult {
        // The parameter check runs before the target check, and the target's remote id is passed
        // straight to testIndexer, which rejects a blank id.
        if (action.parameters.isNotEmpty()) return unsupported(actionId, clock, "A Prowlarr test takes no parameters")
        val target = action.target
            ?: return unsupported(actionId, clock, "A Prowlarr test requires an indexer target")
        return testIndexer(target.remoteId.value, actionId)
    }

    private suspend fun grab(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target
            ?: return unsupported(actionId, clock, "A Prowlarr grab requires a cached release target")
        if (target.serviceId != serviceId || target.kind != ItemKind.INDEXER || action.parameters.isNotEmpty()) {
            return unsupported(actionId, clock, "A Prowlarr grab accepts only a cached release target")
        }
        // The target's remote id is used as the release guid that search cached. A miss means no
        // search on this instance has seen that guid.
        val release = cachedReleases[target.remoteId.value]
            ?: return unsupported(actionId, clock, "The complete release is no longer cached; run Prowlarr search again before grabbing")
        // The cached record is posted back exactly as the search returned it.
        return mutation(HttpMethod.POST, "/api/v1/search", release, actionId, command = false)
    }

    private suspend fun mutation(
        method: HttpMethod,
        path: String,
        body: ArrJson?,
        actionId: ActionId,
        command: Boolean,
    ): ActionResult {
        // The action id goes with every write request, and delete passes a null body.
        return when (val response = api.request(method, path, body, actionId)) {
            is ArrApiResult.Failure -> failedResult(actionId, response.failure, clock)
            is ArrApiResult.Success -> if (command) commandResult(actionId, response.body, clock) else completedResult(actionId, clock)
        }
    }

    /**
     * A schema without an implementation or configContract is skipped, the name falls back to the
     * implementation, and fields keeps only the names of object entries.
     */
    private fun ArrJson.Object.schema(): ProwlarrIndexerSchema? {
        val implementation = text("implementation") ?: return null
        return ProwlarrIndexerSchema(
            implementation = implementation,
            configContract = text("configContract") ?: return null,
            name = text("name") ?: implementation,
            protocol = text("protocol"),
            fields = fields["fields"]?.asArray()?.values?.mapNotNull { it.asObject()?.text("name") } ?: emptyList(),
        )
    }

    /**
     * Counts are read as text and parsed to Long, so a missing or non-numeric value becomes null
     * instead of failing the whole entry. Entries without indexerId or id are skipped.
     */
    private fun ArrJson.Object.stats(): ProwlarrIndexerStats? {
        val id = text("indexerId", "id") ?: return null
        return ProwlarrIndexerStats(
            id,
            text("numberOfQueries", "queries")?.toLongOrNull(),
            text("numberOfGrabs", "grabs")?.toLongOrNull(),
            text("numberOfFailures", "failures")?.toLongOrNull(),
            number("averageResponseTime", "averageResponseTimeMs"),
        )
    }

    /**
     * A record without a publish date, or with one that cannot be parsed, is stamped with the
     * current instant. Only a missing title and name drops the record.
     */
    private fun ArrJson.Object.searchResult(): SearchResult? {
        val title = text("title", "name") ?: return null
        return SearchResult(
            null,
            serviceId,
            title,
            text("indexer", "protocol", "size"),
            text("publishDate", "publishDateUtc")?.toInstantOrNull() ?: clock.instant(),
            false,
            emptySet(),
        )
    }

    /**
     * A LinkedHashMap keeps keys in insertion order, and id is written only for updates. Priority
     * is stored through its decimal string form.
     */
    private fun ProwlarrIndexerDraft.toJson(id: String? = null): ArrJson.Object =
        ArrJson.Object(LinkedHashMap<String, ArrJson>().apply {
            if (id != null) put("id", ArrJson.Text(id))
            put("implementation", ArrJson.Text(implementation))
            put("configContract", ArrJson.Text(configContract))
            put("protocol", ArrJson.Text(protocol))
            put("enable", ArrJson.Flag(enable))
            put("priority", ArrJson.Number(priority.toString()))
            put("fields", ArrJson.Array(fields.map {
                ArrJson.Object(linkedMapOf("name" to ArrJson.Text(it.name), "value" to it.value.toJson()))
            }))
        })

    /**
     * Each draft field value is mapped to the matching JSON type, with numbers carried as their
     * string form.
     */
    private fun ProwlarrFieldValue.toJson(): ArrJson = when (this) {
        is ProwlarrFieldValue.Text -> ArrJson.Text(value)
        is ProwlarrFieldValue.Number -> ArrJson.Number(value.toString())
        is ProwlarrFieldValue.Flag -> ArrJson.Flag(value)
    }

    /**
     * The batch used for foreign refs, unrequested kinds and failed requests: no items, no
     * removals, no cursor, stamped with the given instant.
     */
    private fun emptyBatch(now: Instant): SyncBatch =
        SyncBatch(emptyList(), emptySet(), emptyList(), null, now)
    /**
     * The upper bound on pages fetched in one search flow.
     */
    private companion object { const val MAX_SEARCH_PAGES = 100 }
}
