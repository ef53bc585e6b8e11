/*
 * Adapts a remote service that speaks one pinned API revision to the app's ServiceAdapter and
 * TimelineSource interfaces. A Contract chosen from the service kind supplies every path, request
 * body, identity parser and page size. probe, refresh, search, execute and events all reach the
 * network through call and the shared ArrApiClient, then turn flattened JSON records into
 * snapshots, search results or timeline events. Fetch failures in refresh, search and events
 * surface as a thrown ParityServiceException, while probe and execute return failures as result
 * values. Paging carries a one-based page number as an opaque cursor string and advances only when
 * a response fills a whole page.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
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
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineOrdering
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.service.ecosystem.arr.ArrJson.Object
import dev.calvelor.nzb720.service.ecosystem.arr.ArrJson.Text

import java.time.Clock
import java.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Construction fails for any kind other than TRACEARR or UNRAID, and for a binding whose serviceId
 * differs from serviceId. Subclasses inherit all behaviour, because every member shown here is
 * either an override or private.
 */
abstract class VersionPinnedServiceAdapter(
    override val serviceId: ServiceId,
    private val kind: ServiceKind,
    private val binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter, TimelineSource {
    /**
     * Shares the adapter's clock, so client-side timestamps and the instants stamped here come
     * from the same source.
     */
    private val client = ArrApiClient(serviceId, binding, transport, clock)
    /**
     * Property initialisers run in declaration order before the init block. An unsupported kind
     * therefore throws IllegalStateException from forKind before the binding check runs.
     */
    private val contract = Contract.forKind(kind)

    init {
        // Throws IllegalArgumentException, so no adapter exists with a mismatched binding.
        require(binding.serviceId == serviceId) { "Endpoint binding belongs to another service" }
    }

    /**
     * Checks the request context first and returns Incompatible without any network call when the
     * context names another service or endpoint. A transport failure becomes Unreachable, and a
     * response the contract cannot identify becomes Incompatible. Every outcome carries the same
     * instant, read once at entry.
     */
    override suspend fun probe(context: RequestContext): ProbeResult {
        val now = clock.instant()
        if (context.serviceId != serviceId || context.endpointId != binding.endpointId) {
            return ProbeResult.Incompatible("Probe is not bound to this service endpoint", now)
        }
        return when (
            val response =
                call(contract.probeMethod, contract.probePath, contract.probeBody)
        ) {
            is ArrApiResult.Failure -> ProbeResult.Unreachable(response.failure, now)
            is ArrApiResult.Success -> {
                val identity = contract.identity(response.body)
                // A null identity means the body is not the pinned schema. On a match, the version
                // is cut to 80 characters, and a contract.schema capability carrying the revision
                // is added to the contract's own capabilities.
                if (identity == null) {
                    ProbeResult.Incompatible(
                        "Endpoint did not match the version-pinned ${kind.name.lowercase()} ${contract.revision} schema",
                        now,
                    )
                } else ProbeResult.Compatible(
                    version = identity.version.take(80),
                    capabilities =
                        contract.capabilities +
                            Capability("contract.schema", true, contract.revision),
                    observedAt = now,
                )
            }
        }
    }

    /**
     * The cursor value is parsed as a page number: "3" gives page 3, "0" is raised to 1, and null
     * or non-numeric text gives 1. Fetch failures are not caught here, so ParityServiceException
     * propagates to the caller.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val now = clock.instant()
        val page = cursor?.opaqueValue?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val records =
            when (scope) {
                SyncScope.Full -> fetchRecords(contract.fullPath(page), contract.fullBody)
                SyncScope.Attention ->
                    fetchRecords(contract.attentionPath(page), contract.attentionBody)
                is SyncScope.Kinds -> {
                    // Fetches only when the requested kinds include the contract's item kind or
                    // UNKNOWN. For tracearr, whose item kind is UNKNOWN, a request for {HOST}
                    // intersects to nothing and yields an empty batch. For unraid, {HOST} matches.
                    if (scope.kinds.intersect(setOf(contract.itemKind, ItemKind.UNKNOWN)).isEmpty()) emptyList()
                    else fetchRecords(contract.fullPath(page), contract.fullBody)
                }
                is SyncScope.Item -> fetchItem(scope.ref, page)
            }
        // Records that fail normalization or produce no snapshot are silently dropped.
        val snapshots = records.mapNotNull { snapshot(it, now) }
        val events =
            if (scope is SyncScope.Item || scope == SyncScope.Attention) {
                // For an Item scope, the requested ref becomes each event's item. For Attention,
                // the ref passed is null, so event derives the item from the record's own
                // snapshot.
                records.mapNotNull { event(it, (scope as? SyncScope.Item)?.ref, now) }.sortedWith(TimelineOrdering)
            } else emptyList()
        // The cursor is computed from the raw record count, not the snapshot count, so dropped
        // records still count toward a full page.
        return SyncBatch(snapshots, emptySet(), events, nextCursor(records, page), now)
    }

    /**
     * Emits at most one page. When the query restricts source services and this service is absent,
     * the flow completes without emitting anything. A kind mismatch instead emits one empty page.
     * Only page 1 is fetched, and the emitted page never carries a continuation. A fetch failure
     * is thrown from collection.
     */
    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        if (query.sourceServices.isNotEmpty() &&
            serviceId !in query.sourceServices
        ) return@flow
        if (query.kinds.isNotEmpty() &&
            query.kinds.intersect(setOf(contract.itemKind, ItemKind.UNKNOWN)).isEmpty()
        ) {
            emit(SearchPage(emptyList(), serviceId, null))
            return@flow
        }
        // The search text goes to both the path builder and the body builder, because a contract
        // may carry the query in either place.
        val records =
            fetchRecords(contract.searchPath(query.text, 1), contract.searchBody(query.text))
        // One instant is used for every snapshot and for each result's freshness.
        val observed = clock.instant()
        // take is applied before mapNotNull, so when some records fail to map, fewer than pageSize
        // results are returned.
        emit(
            SearchPage(
                records.take(query.pageSize).mapNotNull { record ->
                    snapshot(record, observed)?.let {
                        /**
                         * The title falls back to the remote id when the snapshot payload has no
                         * text title.
                         */
                        SearchResult(
                            item = it.ref,
                            sourceServiceId = serviceId,
                            title = ((it.payload["title"] as? EntityValue.Text)?.value)
                                ?: it.ref.remoteId.value,
                            subtitle = record.text("category", "status", "type", "indexer"),
                            freshness = observed,
                            cached = false,
                            actions = contract.searchActions,
                        )
                    }
                },
                serviceId,
                null,
            ),
        )
    }

    /**
     * A target that names a different service is rejected without a network call. A null target or
     * null target serviceId passes this check. Both contracts built by forKind return null from
     * action, so with them every action ends as REJECTED with FailureKind.UNSUPPORTED.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult {
        if (action.target?.serviceId != null && action.target.serviceId != serviceId) {
            return rejected(actionId, "Action target belongs to another service")
        }
        val request =
            contract.action(action)
                ?: return rejected(
                    actionId,
                    "${action.type.name.lowercase()} is not supported by the negotiated ${kind.name.lowercase()} contract",
                )
        // Success always maps to COMPLETED with no command id, and the response body is ignored.
        // Failures keep the transport's failure value.
        return when (val response = call(request.method, request.path, request.body)) {
            is ArrApiResult.Failure ->
                ActionResult(actionId, ActionOutcome.FAILED, clock.instant(), commandId = null, failure = response.failure)
            is ArrApiResult.Success ->
                ActionResult(actionId, ActionOutcome.COMPLETED, clock.instant(), null, null)
        }
    }

    /**
     * Throws IllegalArgumentException for an item of another service. Pages are parsed the same
     * way as in refresh, and fetch failures propagate as ParityServiceException.
     */
    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        require(item.serviceId == serviceId) { "Item belongs to another service" }
        val requestPage = page?.opaqueValue?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val records = fetchRecords(contract.itemHistoryPath(item, requestPage), contract.itemHistoryBody(item))
        val observed = clock.instant()
        val events =
            records
                .mapNotNull { event(it, item, observed) }
                .sortedWith(TimelineOrdering)
        // Reuses the refresh cursor's value as a PageCursor. The final flag is true exactly when
        // no next page exists, that is, when fewer than pageSize records came back.
        val nextPage = nextCursor(records, requestPage)?.let { PageCursor(it.opaqueValue) }
        return EventPage(events, nextPage, nextPage == null)
    }

    /**
     * Fetches the same history endpoint that events uses, so an Item refresh and an events call
     * for the same ref and page return the same records.
     */
    private suspend fun fetchItem(item: ItemRef, page: Int): List<Object> =
        fetchRecords(contract.itemHistoryPath(item, page), contract.itemHistoryBody(item))

    /**
     * The HTTP method follows from the body: no body means GET, and any body means POST. Paths are
     * issued as given, with no paging or encoding added here.
     */
    private suspend fun fetchRecords(path: String, json: ArrJson? = null): List<Object> {
        val method = if (json == null) HttpMethod.GET else HttpMethod.POST
        return when (val response = call(method, path, json)) {
            is ArrApiResult.Failure -> throw ParityServiceException(response.failure)
            is ArrApiResult.Success -> response.body.flattenRecords()
        }
    }

    private suspend fun call(method: HttpMethod, path: String, body: ArrJson?): ArrApiResult =
        client.request(method, path, body)

    /**
     * Normalizes with the contract's item kind, but the snapshot kind comes from itemKindFor,
     * which defaults to the same value. Each context entry is added only when its lookup finds a
     * value, and detail is capped at 512 characters. Map plus lets context entries replace base
     * payload entries with the same key.
     */
    private fun snapshot(record: Object, now: Instant): EntitySnapshot? {
        val normalized = record.normalized(contract.itemKind) ?: return null
        val base =
            entitySnapshot(serviceId, contract.itemKindFor(record), normalized) ?: return null
        val context =
            listOfNotNull(
                record.text("category", "indexer", "type", "mediaType")?.let {
                    "source" to EntityValue.Text(it)
                },
                record.number("size", "sizeBytes", "free", "used", "progress")?.let {
                    "sizeOrProgress" to EntityValue.Number(it)
                },
                record.text("link", "details", "state", "health")?.take(512)?.let {
                    "detail" to EntityValue.Text(it)
                },
            ).toMap()
        return base.copy(payload = base.payload + context, updatedAt = now)
    }

    /**
     * A record lacking every one of the listed timestamp keys produces no event. The item comes
     * from the requested ref when one is given; otherwise it comes from the record's snapshot, and
     * the event is dropped if no snapshot can be built.
     */
    private fun event(record: Object, requested: ItemRef?, now: Instant): TimelineEvent? {
        if (record.text(
                "date",
                "eventDate",
                "timestamp",
                "createdAt",
                "startedAt",
            ) == null
        ) return null
        val item = requested ?: snapshot(record, now)?.ref ?: return null
        return record.historyEvent(serviceId, item, now)
    }

    // A full page means there may be more records on the next page.
    private fun nextCursor(records: List<Object>, page: Int): SyncCursor? =
        if (records.size >= contract.pageSize) {
            // With pageSize 100, 100 records on page 2 give a cursor named "tracearr-page" with
            // value "3", while 99 records give null.
            SyncCursor("${kind.name.lowercase()}-page", (page + 1).toString())
        } else null

    /**
     * The failure uses FailureKind.UNSUPPORTED for every rejection, including a target that
     * belongs to another service.
     */
    private fun rejected(id: ActionId, message: String) =
        ActionResult(
            id,
            ActionOutcome.REJECTED,
            clock.instant(),
            commandId = null,
            failure = ServiceFailure(FailureKind.UNSUPPORTED, message),
        )

    /**
     * Carries the display version string that probe reports after truncation.
     */
    private data class ProductIdentity(val version: String)

    /**
     * body defaults to null. execute passes method explicitly, unlike fetchRecords, which derives
     * GET or POST from whether a body is present.
     */
    private data class Request(
        val method: HttpMethod,
        val path: String,
        val body: ArrJson? = null,
    )

    // Endpoints and response parsing for one pinned API revision of a service.
    private data class Contract(
        val itemKind: ItemKind,
        val revision: String,
        val identity: (ArrJson) -> ProductIdentity?,
        val probeMethod: HttpMethod,
        val probePath: String,
        val probeBody: ArrJson?,
        val fullPath: (Int) -> String,
        val fullBody: ArrJson?,
        val attentionPath: (Int) -> String,
        val attentionBody: ArrJson?,
        val searchPath: (String, Int) -> String,
        val searchBody: (String) -> ArrJson?,
        val itemHistoryPath: (ItemRef, Int) -> String,
        val itemHistoryBody: (ItemRef) -> ArrJson?,
        val capabilities: Set<Capability>,
        val searchActions: Set<ActionType>,
        val pageSize: Int = 100,
        val action: (ServiceAction) -> Request?,
        val itemKindFor: (Object) -> ItemKind = { itemKind },
    ) {
        companion object {
            /**
             * Only TRACEARR and UNRAID have contracts. Every other kind throws
             * IllegalStateException.
             */
            fun forKind(kind: ServiceKind): Contract =
                when (kind) {
                    // Tracearr uses GET requests with page and limit query parameters. The limit
                    // of 100 matches the default pageSize, so a full response triggers a next
                    // cursor.
                    ServiceKind.TRACEARR -> tracearr()
                    ServiceKind.UNRAID -> unraid()
                    else -> error("No parity-service contract for $kind")
                }

            private fun tracearr() =
                Contract(
                    itemKind = ItemKind.UNKNOWN,
                    revision = "tracearr-rest-v1",
                    identity = { body ->
                        namedIdentity(body, setOf("tracearr"), setOf(1))
                    },
                    probeMethod = HttpMethod.GET,
                    probePath = "/api/v1/system/status",
                    probeBody = null,
                    fullPath = { page -> "/api/v1/activity?page=$page&limit=100" },
                    fullBody = null,
                    attentionPath = { page -> "/api/v1/violations?page=$page&limit=100" },
                    attentionBody = null,
                    searchPath = { query, page ->
                        "/api/v1/history?query=${query.encoded()}&page=$page&limit=100"
                    },
                    searchBody = { null },
                    itemHistoryPath = { item, page ->
                        "/api/v1/history?itemId=${item.remoteId.value.encoded()}&page=$page&limit=100"
                    },
                    itemHistoryBody = { null },
                    capabilities =
                        setOf(
                            Capability("activity", true),
                            Capability("history.unbounded", true),
                            Capability("violations", true),
                        ),
                    searchActions = emptySet(),
                    action = { null },
                )

            /**
             * Every endpoint, including search and item history, POSTs the same status query to
             * /graphql. Page numbers, search text and item refs are ignored, so refresh, search
             * and events all receive the status document.
             */
            private fun unraid(): Contract {
                val identity =
                    graphql(
                        "query Nzb720Status { info { os { release } versions { core { api unraid } } } }",
                    )
                return Contract(
                    itemKind = ItemKind.HOST,
                    revision = "unraid-graphql-api-v4-delegated",
                    identity = ::unraidIdentity,
                    probeMethod = HttpMethod.POST,
                    probePath = "/graphql",
                    probeBody = identity,
                    fullPath = { "/graphql" },
                    fullBody = identity,
                    attentionPath = { "/graphql" },
                    attentionBody = identity,
                    searchPath = { _, _ -> "/graphql" },
                    searchBody = { identity },
                    itemHistoryPath = { _, _ -> "/graphql" },
                    itemHistoryBody = { identity },
                    capabilities = emptySet(),
                    searchActions = emptySet(),
                    action = { null },
                )
            }

            /**
             * Accepts the body only when a product name from the listed keys, after
             * normalizedProduct, contains one of the expected names, and when the reviewed
             * version's major number is supported. For tracearr, version major 1 is accepted and
             * major 2 returns null.
             */
            private fun namedIdentity(
                body: ArrJson,
                expectedProducts: Set<String>,
                supportedMajors: Set<Int>,
            ): ProductIdentity? {
                // The product value is discarded; it acts only as a gate that returns null on
                // mismatch.
                body.findText("product", "appName", "applicationName")
                    ?.normalizedProduct()
                    ?.takeIf { value -> expectedProducts.any(value::contains) }
                    ?: return null
                val version =
                    body.findText("version", "appVersion", "serverVersion")?.reviewedVersion()
                        ?: return null
                val major = version.majorVersion()
                return ProductIdentity(version).takeIf { major in supportedMajors }
            }

            /**
             * Walks data.info and requires both os and versions.core to be objects. The product
             * version comes from core.unraid, or from os.release when that is absent, and the API
             * version comes from core.api. Any missing level returns null. Unraid major 6 or 7
             * with API major 4 is accepted; for example, product major 7 with API major 3 is
             * rejected.
             */
            private fun unraidIdentity(body: ArrJson): ProductIdentity? {
                val info =
                    body.asObject()
                        ?.fields
                        ?.get("data")
                        ?.asObject()
                        ?.fields
                        ?.get("info")
                        ?.asObject() ?: return null
                val info2 = info
                val os = info2.fields["os"]?.asObject() ?: return null
                val version = info2.fields["versions"]?.asObject()
                    ?.fields
                    ?.get("core")
                    ?.asObject()
                    ?: return null
                val product = (version.text("unraid") ?: os.text("release"))
                    ?.reviewedVersion() ?: return null
                val api =
                    version.text("api")?.reviewedVersion() ?: return null
                val identity = ProductIdentity("Unraid $product · API $api")
                return identity.takeIf {
                    product.majorVersion() in setOf(6, 7) && api.majorVersion() == 4
                }
            }

            /**
             * Builds a request body of the form {"query": text}. linkedMapOf keeps the field order
             * stable when the body is serialized.
             */
            private fun graphql(query: String) = Object(linkedMapOf("query" to Text(query)))
        }
    }
}
