/*
 * Adapts library-style Arr REST servers to the ServiceAdapter and TimelineSource contracts, with
 * the per-product path, key and command names supplied by a Nouns value. Every call goes through
 * request, which adds the /api/v1 prefix and hands off to one ArrApiClient. Read paths turn
 * responses into SyncBatch, SearchPage or EventPage values, and execute routes each action type to
 * a builder that ends in mutation. The only mutable state is the release cache:
 * interactiveReleases fills it and grabRelease reads it, so a grab by key works only after an
 * interactive lookup on the same adapter instance.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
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
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

/**
 * Shared data-plane adapter for the library-style Arr services. They share the same REST
 * conventions and differ only in module names and resource paths, which live in [Nouns].
 *
 * Read surfaces (library / wanted / queue / history / calendar / quality & metadata profiles)
 * plus add / edit / delete / monitor / search / import / rename / grab. When
 * [Nouns.archivedWarning] is set, [probe] reports the archive state as an explicit warning
 * capability.
 *
 * The release cache is a concurrent map.
 */
abstract class LibraryArrAdapter(
    final override val serviceId: ServiceId,
    private val binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: Clock,
    private val nouns: Nouns,
) : ServiceAdapter, TimelineSource {
    /**
     * One client per adapter, built from the same service id, binding and clock that the adapter
     * checks against.
     */
    private val api = ArrApiClient(serviceId, binding, transport, clock)
    /**
     * Maps a release guid, or its id as fallback, to the full release object as the server
     * returned it. interactiveReleases writes the entries and grabRelease reads them, and a
     * repeated guid overwrites the earlier entry. The concurrent map lets lookups and grabs run
     * from different coroutines at once.
     */
    private val cachedReleases = ConcurrentHashMap<String, ArrJson.Object>()

    init {
        // Construction fails with IllegalArgumentException when the binding belongs to another
        // service, so the binding used for requests always carries this adapter's serviceId.
        require(binding.serviceId == serviceId) { "An Arr adapter may only use its own endpoint binding" }
    }

    override suspend fun probe(context: RequestContext): ProbeResult {
        val now = clock.instant()
        // A context for another service or endpoint is rejected before any network call is made.
        if (context.serviceId != serviceId || context.endpointId != binding.endpointId) {
            return ProbeResult.Incompatible("The probe context is not bound to this service endpoint", now)
        }
        // This path already starts with /api/v1/, so request passes it through without adding the
        // prefix again.
        val status = request(HttpMethod.GET, "/api/v1/system/status")
        return when (status) {
            is ArrApiResult.Failure -> ProbeResult.Unreachable(status.failure, now)
            is ArrApiResult.Success -> {
                val body = status.body.asObject()
                // Several candidate keys are tried, so servers that name the product field
                // differently can still be matched.
                val product = body?.text("appName", "product", "packageName")
                // A null product, from a non-object body or missing keys, never equals
                // productName, so such a reply is reported as Incompatible rather than
                // Unreachable.
                if (!product.equals(nouns.productName, ignoreCase = true)) {
                    return ProbeResult.Incompatible("The endpoint is not ${nouns.productName}", now)
                }
                val version = body?.text("version")
                if (version.isNullOrBlank()) {
                    return ProbeResult.Incompatible(
                        "The server did not return a ${nouns.productName} version",
                        now,
                    )
                }
                // Only a matching product with a non-blank version yields Compatible, which
                // carries the capability set built below.
                ProbeResult.Compatible(version, capabilities(), now)
            }
        }
    }

    /**
     * Full merges the primary list, the secondary list and the calendar window into one batch.
     * Kinds and Item delegate to helpers, and Attention pages through wanted/missing under the
     * stream named after nouns.name.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val now = clock.instant()
        return when (scope) {
            // listOf runs the three fetches in order, so the two library requests complete first.
            // A calendar failure throws ArrServiceRequestException and aborts the whole Full
            // refresh, while a failed snapshot only adds an empty batch.
            SyncScope.Full -> mergeBatches(now, listOf(
                snapshots("/${nouns.primaryPath}", nouns.primaryKind, nouns.parentKeys),
                snapshots("/${nouns.secondaryPath}", nouns.secondaryKind, arrayOf(nouns.primaryIdKey)),
                calendarSnapshots(now),
            ))

            is SyncScope.Kinds -> refreshKinds(scope.kinds, cursor, now)
            is SyncScope.Item -> refreshItem(scope.ref, now)
            // The stream name built here matches the one refreshKinds recognises, so a cursor from
            // an Attention page can also resume through a Kinds refresh.
            SyncScope.Attention -> refreshPaged(
                path = "/wanted/missing",
                kind = nouns.secondaryKind,
                parentKeys = arrayOf(nouns.primaryIdKey),
                stream = "${nouns.name}-wanted",
                cursor = cursor,
                now = now,
            )
        }
    }

    /**
     * Returns an empty flow when the query restricts sources and leaves this service out.
     * Otherwise the flow is cold, and each collection makes one lookup request.
     */
    override fun search(query: SearchQuery): Flow<SearchPage> {
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) return emptyFlow()
        return flow {
            val path = "/${nouns.primaryPath}/lookup?term=${query.text.encoded()}"
            val response = request(HttpMethod.GET, path)
            // A failed lookup ends the flow without emitting, so the collector sees no page rather
            // than an exception.
            if (response !is ArrApiResult.Success) return@flow
            val results = response.body.recordsOrSelf().mapNotNull { item ->
                val foreignId = item.text("foreign${nouns.primaryTitle}Id", "foreignId", "id")
                // Records without any title field are dropped. A result whose foreign id does not
                // convert to a remote id still appears, but its item reference is null.
                val title = item.text("artistName", "authorName", "title", "name") ?: return@mapNotNull null
                SearchResult(
                    item = foreignId?.toRemoteIdOrNull()?.let { ItemRef(serviceId, nouns.primaryKind, it) },
                    sourceServiceId = serviceId,
                    title = title,
                    subtitle = item.text("disambiguation", "sortName", "year"),
                    freshness = clock.instant(),
                    cached = false,
                    actions = setOf(ActionType.ADD),
                )
            }.take(query.pageSize)
            // All results go into a single page capped at pageSize, and the null cursor marks it
            // as the last one.
            emit(SearchPage(results, serviceId, null))
        }
    }

    /**
     * EDIT, MONITOR and UNMONITOR share one read-modify-write path. Any other action type returns
     * an unsupported result without contacting the server.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = when (action.type) {
        ActionType.ADD -> add(action, actionId)
        ActionType.EDIT, ActionType.MONITOR, ActionType.UNMONITOR -> editOrMonitor(action, actionId)
        ActionType.DELETE -> delete(action, actionId)
        ActionType.SEARCH -> searchCommand(action, actionId)
        ActionType.GRAB -> grab(action, actionId)
        ActionType.IMPORT -> importCommand(action, actionId)
        ActionType.RENAME -> renameCommand(action, actionId)
        else -> unsupported(actionId, clock, "${nouns.name} does not expose ${action.type.name.lowercase()} through this API")
    }

    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        // Items of other services or kinds get an empty, complete page, so callers do not retry
        // them.
        if (item.serviceId != serviceId || item.kind !in setOf(nouns.primaryKind, nouns.secondaryKind)) {
            return EventPage(emptyList(), nextPage = null, isComplete = true)
        }
        // Only a null cursor or the value "1" is accepted. Any other cursor yields an empty,
        // complete page, because this source never hands out a cursor of its own.
        if (page != null && page.opaqueValue != "1") return EventPage(emptyList(), nextPage = null, isComplete = true)
        // Primary items filter on primaryIdKey and secondary items filter on secondaryIdKey.
        val filterKey = if (item.kind == nouns.primaryKind) nouns.primaryIdKey else nouns.secondaryIdKey
        // Both kinds query the history resource under primaryPath and differ only in the filter
        // key.
        val path = "/history/${nouns.primaryPath}?$filterKey=${item.remoteId.value.encoded()}"
        // A failed request reports isComplete = false so the caller can retry, while a success is
        // always the last page.
        return when (val response = request(HttpMethod.GET, path)) {
            is ArrApiResult.Failure -> EventPage(emptyList(), nextPage = null, isComplete = false)
            is ArrApiResult.Success -> EventPage(
                events = response.body.recordsOrSelf()
                    .map { it.historyEvent(serviceId, item, clock.instant()) }
                    .sortedEvents(),
                nextPage = null,
                isComplete = true,
            )
        }
    }

    /**
     * Lists profiles from the resource the type names. An entry without a numeric id or a
     * non-blank name is skipped rather than failing the whole list.
     */
    suspend fun managementProfiles(type: LibraryArrProfileType): Result<List<LibraryArrProfile>> =
        when (val response = request(HttpMethod.GET, "/${type.resource}")) {
            is ArrApiResult.Failure -> Result.failure(ArrServiceRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(
                response.body.recordsOrSelf().mapNotNull { profile ->
                    val id = profile.text("id")?.toLongOrNull() ?: return@mapNotNull null
                    val name = profile.text("name")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                    LibraryArrProfile(id, name, profile.flag("upgradeAllowed"))
                },
            )
        }

    /**
     * Fetches the server's current profile, overrides its id, trimmed name and,
     * when given, `upgradeAllowed`, and writes the merged object back; every
     * other field is sent as the server returned it.
     */
    suspend fun updateManagementProfile(
        type: LibraryArrProfileType,
        id: Long,
        name: String,
        upgradeAllowed: Boolean? = null,
    ): Result<Unit> {
        // Both checks throw IllegalArgumentException before any request is sent, for example for
        // id -1 or for a name made only of spaces.
        require(id >= 0L) { "Profile id cannot be negative" }
        require(name.isNotBlank()) { "Profile name cannot be blank" }
        // A successful response whose body is not an object becomes an IllegalStateException
        // rather than a request failure.
        val current = when (val response = request(HttpMethod.GET, "/${type.resource}/$id")) {
            is ArrApiResult.Failure -> return Result.failure(ArrServiceRequestException(response.failure))
            is ArrApiResult.Success -> response.body.asObject()
            ?: return Result.failure(IllegalStateException("The server returned an invalid profile"))
        }
        // toMutableMap copies the fields, so current keeps the values as read while updated
        // receives the overrides. A null upgradeAllowed leaves the server's value in place.
        val updated = ArrJson.Object(current.fields.toMutableMap().apply {
            put("id", ArrJson.Number(id.toString()))
            put("name", ArrJson.Text(name.trim()))
            upgradeAllowed?.let { put("upgradeAllowed", ArrJson.Flag(it)) }
        })
        // A successful PUT returns Unit, and the response body is not inspected.
        return when (val response = request(
            HttpMethod.PUT,
            "/${type.resource}/$id",
            updated,
        )) {
            is ArrApiResult.Failure -> Result.failure(ArrServiceRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(Unit)
        }
    }

    /**
     * Returns the server's interactive-search candidates. The complete release
     * payload is kept in memory under each candidate's key for a later grab.
     */
    suspend fun interactiveReleases(item: ItemRef): Result<List<ArrReleaseCandidate>> {
        // A foreign or unsupported item fails with an UNSUPPORTED ServiceFailure wrapped in
        // ArrServiceRequestException, and no request is made.
        if (
            item.serviceId != serviceId ||
            item.kind !in setOf(nouns.primaryKind, nouns.secondaryKind)
        ) {
            return Result.failure(ArrServiceRequestException(
                ServiceFailure(FailureKind.UNSUPPORTED, "The item is not managed by ${nouns.name}"),
            ))
        }
        val filterKey = if (item.kind == nouns.primaryKind) nouns.primaryIdKey else nouns.secondaryIdKey
        // Uses the same kind-based filter key as events.
        val path = "/release?$filterKey=${item.remoteId.value.encoded()}"
        return when (val response = request(HttpMethod.GET, path)) {
            is ArrApiResult.Failure -> Result.failure(ArrServiceRequestException(response.failure))
            is ArrApiResult.Success -> Result.success(
                response.body.recordsOrSelf().mapNotNull { release ->
                    val guid = release.text("guid", "id")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                    // Caching happens during mapping, so every returned candidate can be grabbed
                    // later by its key. Releases with neither guid nor id are neither cached nor
                    // returned.
                    cachedReleases[guid] = release
                    // The title falls back to the guid when neither title field is present.
                    // publishedAt is null when neither date field yields an instant.
                    ArrReleaseCandidate(
                        key = guid,
                        title = release.text("title", "releaseTitle") ?: guid,
                        indexer = release.text("indexer"),
                        publishedAt = release.text("publishDate", "publishedDate")?.toInstantOrNull(),
                    )
                },
            )
        }
    }

    /**
     * Posts the cached payload unchanged. The entry stays in the cache after a grab, and a miss
     * returns an unsupported result that asks for a fresh lookup instead of failing.
     */
    suspend fun grabRelease(key: String, actionId: ActionId): ActionResult {
        val release = cachedReleases[key] ?: return unsupported(
            actionId,
            clock,
            "The complete release is no longer cached; request interactive releases again",
        )
        // The release endpoint is not treated as a command, so success is reported as a plain
        // completion.
        return mutation(HttpMethod.POST, "/release", release, actionId, commandResponse = false)
    }

    /**
     * Adds a library item from an explicit draft; every field of the draft is
     * sent as given. The foreign identifier key is a contract field name.
     */
    internal suspend fun addDraft(
        draft: LibraryArrDraft,
        actionId: ActionId,
    ): ActionResult {
        // For example, primaryTitle "Author" gives foreignAuthorId.
        val foreignKey = "foreign${nouns.primaryTitle}Id"
        // Profile ids are sent as numbers from their decimal text, so 4 becomes Number("4").
        // linkedMapOf keeps the fields in this insertion order in the body.
        val body = ArrJson.Object(linkedMapOf(
            foreignKey to ArrJson.Text(draft.foreignId),
            "rootFolderPath" to ArrJson.Text(draft.rootFolderPath),
            "qualityProfileId" to ArrJson.Number(draft.qualityProfileId.toString()),
            "metadataProfileId" to ArrJson.Number(draft.metadataProfileId.toString()),
            "monitored" to ArrJson.Flag(draft.monitored),
            "tags" to ArrJson.Array(draft.tags.map { ArrJson.Text(it) }),
        ))
        return mutation(
            HttpMethod.POST,
            "/${nouns.primaryPath}",
            body,
            actionId,
            commandResponse = false,
        )
    }

    private suspend fun refreshKinds(
        kinds: Set<ItemKind>,
        cursor: SyncCursor?,
        now: Instant,
    ): SyncBatch {
        // A Kinds scope that names all seven calendar kinds is treated as a calendar refresh; the
        // cursor and any other kinds are ignored.
        if (kinds.containsAll(CALENDAR_SCOPE_KINDS)) return calendarSnapshots(now)
        // With a cursor, only the queue or wanted stream is resumed, whatever kinds were
        // requested. An unknown stream gives an empty batch.
        cursor?.let { current ->
            return when (current.stream) {
                "${nouns.name}-queue" -> refreshPaged("/queue", ItemKind.DOWNLOAD, emptyArray(), current.stream, current, now)
                "${nouns.name}-wanted" -> refreshPaged("/wanted/missing", nouns.secondaryKind, arrayOf(nouns.primaryIdKey), current.stream, current, now)
                else -> emptyBatch(now)
            }
        }
        // Without a cursor, each requested kind adds one batch. The queue starts at page 1 and may
        // supply the next cursor.
        val batches = buildList {
            if (nouns.primaryKind in kinds) add(snapshots("/${nouns.primaryPath}", nouns.primaryKind, nouns.parentKeys))
            if (nouns.secondaryKind in kinds) add(snapshots("/${nouns.secondaryPath}", nouns.secondaryKind, arrayOf(nouns.primaryIdKey)))
            if (ItemKind.DOWNLOAD in kinds) add(refreshPaged("/queue", ItemKind.DOWNLOAD, emptyArray(), "${nouns.name}-queue", cursor = null, now = now))
        }
        // mergeBatches keeps the first non-null cursor, which here can only come from the queue
        // batch because snapshots never set one.
        return mergeBatches(now, batches)
    }

    /**
     * Re-reads one item by its remote id. Foreign services, other kinds and failed requests all
     * yield an empty batch, so a failure cannot be told apart from an item that produced no
     * snapshot.
     */
    private suspend fun refreshItem(item: ItemRef, now: Instant): SyncBatch {
        if (item.serviceId != serviceId) return emptyBatch(now)
        // Pairs the resource path with the parent keys passed to entitySnapshot for that kind.
        val noun = when (item.kind) {
            nouns.primaryKind -> nouns.primaryPath to nouns.parentKeys
            nouns.secondaryKind -> nouns.secondaryPath to arrayOf(nouns.primaryIdKey)
            else -> return emptyBatch(now)
        }
        return when (val response = request(HttpMethod.GET, "/${noun.first}/${item.remoteId.value.encoded()}")) {
            is ArrApiResult.Failure -> emptyBatch(now)
            is ArrApiResult.Success -> SyncBatch(
                upserts = listOfNotNull(response.body.asObject()?.let { entitySnapshot(serviceId, item.kind, it, noun.second) }),
                deleted = emptySet(),
                timelineEvents = emptyList(),
                nextCursor = null,
                reconciledAt = now,
            )
        }
    }

    private suspend fun calendarSnapshots(now: Instant): SyncBatch {
        // The window runs from the day before the current UTC date through 365 days after it: for
        // UTC day D, start is D-1 and end is D+365, both in ISO date form.
        val start = now.atZone(ZoneOffset.UTC).toLocalDate().minusDays(1).toString().encoded()
        val end = now.atZone(ZoneOffset.UTC).toLocalDate().plusDays(365).toString().encoded()
        val path = "/calendar?start=$start&end=$end&unmonitored=true"
        // Unlike snapshots, a failure here throws instead of returning an empty batch.
        return when (val response = request(HttpMethod.GET, path)) {
            is ArrApiResult.Failure -> throw ArrServiceRequestException(response.failure)
            is ArrApiResult.Success -> SyncBatch(
                upserts = response.body.recordsOrSelf().mapNotNull { item ->
                    entitySnapshot(serviceId, nouns.secondaryKind, item, arrayOf(nouns.primaryIdKey))
                },
                deleted = emptySet(),
                timelineEvents = emptyList(),
                nextCursor = null,
                reconciledAt = now,
            )
        }
    }

    /**
     * Fetches one list endpoint and maps each record to a snapshot of the given kind.
     */
    private suspend fun snapshots(
        path: String,
        kind: ItemKind,
        parentKeys: Array<String>,
    ): SyncBatch {
        // The batch is stamped with this function's own clock reading, not with the now the caller
        // holds.
        val now = clock.instant()
        return when (val response = request(HttpMethod.GET, path)) {
            is ArrApiResult.Failure -> emptyBatch(now)
            is ArrApiResult.Success -> SyncBatch(
                upserts = response.body.recordsOrSelf().mapNotNull { item ->
                    entitySnapshot(serviceId, kind, item, parentKeys)
                },
                deleted = emptySet(),
                timelineEvents = emptyList(),
                nextCursor = null,
                reconciledAt = now,
            )
        }
    }

    private suspend fun refreshPaged(
        path: String,
        kind: ItemKind,
        parentKeys: Array<String>,
        stream: String,
        cursor: SyncCursor?,
        now: Instant,
    ): SyncBatch {
        // A cursor value below 1 falls back to the first page.
        val offset = cursor?.opaqueValue?.toIntOrNull()?.takeIf { it >= 1 } ?: 1
        // A cursor from another stream, or one whose value is not an integer, stops paging with an
        // empty batch. A value such as "0" passes this check and reads page 1.
        if (cursor != null && (cursor.stream != stream || cursor.opaqueValue?.toIntOrNull() == null)) return emptyBatch(now)
        // Page size is fixed at 100, and the next-cursor test below depends on that number.
        val pageQuery = "page=$offset&pageSize=100"
        // Joins with & when the path already has a query string; otherwise /queue becomes
        // /queue?page=1&pageSize=100.
        val page = path + (if ('?' in path) "&" else "?") + pageQuery
        return when (val response = request(HttpMethod.GET, page)) {
            is ArrApiResult.Failure -> emptyBatch(now)
            is ArrApiResult.Success -> {
                val records = response.body.recordsOrSelf()
                // totalRecords is read only from an object body. Without it no next cursor is
                // produced, and paging stops.
                val total = response.body.asObject()?.totalRecords()
                SyncBatch(
                    upserts = records.mapNotNull { entitySnapshot(serviceId, kind, it, parentKeys) },
                    deleted = emptySet(),
                    timelineEvents = emptyList(),
                    nextCursor = total?.let {
                        // Another page exists while offset*100 is below total. With total 250,
                        // page 2 checks 200 < 250 and returns a cursor for page 3; page 3 checks
                        // 300 and returns none.
                        SyncCursor(stream, (offset + 1).toString())
                            .takeIf { offset * 100 < total }
                    },
                    reconciledAt = now,
                )
            }
        }
    }

    private suspend fun add(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target
        // The target is optional, but when present it must be a primary item of this service.
        if (target != null && (target.serviceId != serviceId || target.kind != nouns.primaryKind)) {
            return unsupported(actionId, clock, "The lookup result is not a ${nouns.name} ${nouns.primaryTitle.lowercase()}")
        }
        // actionParameters limits the parameters to CREATE_FIELDS. A null result means an unknown
        // or binary field was given.
        val body = actionParameters(action.parameters, CREATE_FIELDS) ?: return unsupported(
            actionId,
            clock,
            "The add action contains unsupported or binary ${nouns.name} fields",
        )
        // An explicit foreignId parameter wins over the target's remote id. With neither present,
        // nothing is sent.
        val foreignId = body.text("foreignId") ?: target?.remoteId?.value
        ?: return unsupported(actionId, clock, "An add action requires foreignId from a lookup result")
        // The generic key is renamed to the product-specific one; for example, foreignId becomes
        // foreignArtistId when primaryTitle is "Artist".
        body.fields["foreign${nouns.primaryTitle}Id"] = ArrJson.Text(foreignId)
        body.fields.remove("foreignId")
        return mutation(HttpMethod.POST, "/${nouns.primaryPath}", body, actionId, commandResponse = false)
    }

    private suspend fun editOrMonitor(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target ?: return unsupported(actionId, clock, "An edit action needs a library item target")
        if (target.serviceId != serviceId || target.kind !in setOf(nouns.primaryKind, nouns.secondaryKind)) {
            return unsupported(actionId, clock, "The target is not managed by ${nouns.name}")
        }
        val resource = if (target.kind == nouns.primaryKind) {
            nouns.primaryPath
        } else {
            nouns.secondaryPath
        }
        // MONITOR and UNMONITOR ignore parameters and set only monitored. EDIT accepts only
        // EDIT_FIELDS, which excludes foreignId.
        val fields = when (action.type) {
            ActionType.MONITOR -> ArrJson.Object(linkedMapOf("monitored" to ArrJson.Flag(true)))
            ActionType.UNMONITOR -> ArrJson.Object(linkedMapOf("monitored" to ArrJson.Flag(false)))
            else -> actionParameters(action.parameters, EDIT_FIELDS) ?: return unsupported(
                actionId,
                clock,
                "The edit action contains unsupported or binary fields",
            )
        }
        // The item is fetched first so that the PUT sends the full server object. A failed fetch
        // or a non-object body stops before any write.
        val current = when (val response = request(HttpMethod.GET, "/$resource/${target.remoteId.value.encoded()}")) {
            is ArrApiResult.Failure -> return failedResult(actionId, response.failure, clock)
            is ArrApiResult.Success -> response.body.asObject()
        } ?: return failedResult(actionId, ServiceFailure(FailureKind.PARSE, "The server returned an invalid library item"), clock)
        // Action fields replace server fields of the same name, and every other field is sent back
        // as read.
        current.fields.putAll(fields.fields)
        return mutation(HttpMethod.PUT, "/$resource/${target.remoteId.value.encoded()}", current, actionId, commandResponse = false)
    }

    private suspend fun delete(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target ?: return unsupported(actionId, clock, "A delete action needs a library item target")
        if (target.serviceId != serviceId || target.kind !in setOf(nouns.primaryKind, nouns.secondaryKind)) {
            return unsupported(actionId, clock, "The target is not managed by ${nouns.name}")
        }
        // deleteFiles defaults to false when it is absent or is not a flag.
        val deleteFiles = (action.parameters["deleteFiles"] as? ActionValue.Flag)?.value ?: false
        // Any parameter other than deleteFiles rejects the whole delete.
        if (action.parameters.keys.any { it != "deleteFiles" }) {
            return unsupported(actionId, clock, "Only deleteFiles may accompany a ${nouns.name} delete")
        }
        val resource = if (target.kind == nouns.primaryKind) {
            nouns.primaryPath
        } else {
            nouns.secondaryPath
        }
        // deleteFiles is written into the query string as true or false.
        return mutation(HttpMethod.DELETE, "/$resource/${target.remoteId.value.encoded()}?deleteFiles=$deleteFiles", null, actionId, commandResponse = false)
    }

    private suspend fun searchCommand(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target ?: return unsupported(actionId, clock, "A search action needs an artist, album, author, or book target")
        // The kind picks the command name and the id-list key; for example, primaryTitle "Artist"
        // with primaryPath "artist" gives ArtistSearch with artistIds.
        val (commandName, key) = when (target.kind) {
            nouns.primaryKind -> "${nouns.primaryTitle}Search" to "${nouns.primaryPath}Ids"
            nouns.secondaryKind -> "${nouns.secondaryTitle}Search" to "${nouns.secondaryPath}Ids"
            else -> return unsupported(actionId, clock, "The target is not searchable by ${nouns.name}")
        }
        val body = ArrJson.Object(linkedMapOf(
            "name" to ArrJson.Text(commandName),
            key to ArrJson.Array(listOf(ArrJson.Text(target.remoteId.value))),
        ))
        // commandResponse true passes the reply to commandResult instead of reporting a plain
        // completion.
        return mutation(HttpMethod.POST, "/command", body, actionId, commandResponse = true)
    }

    private suspend fun grab(action: ServiceAction, actionId: ActionId): ActionResult {
        // A releaseId text parameter takes precedence and skips every target check.
        val selectedKey = (action.parameters["releaseId"] as? ActionValue.Text)?.value
        selectedKey?.let { return grabRelease(it, actionId) }
        val target = action.target ?: return unsupported(actionId, clock, "A grab requires a cached release target")
        // Otherwise the target must be a DOWNLOAD of this service with no parameters, and its
        // remote id serves as the cache key.
        if (target.serviceId == serviceId && target.kind == ItemKind.DOWNLOAD && action.parameters.isEmpty()) {
            return grabRelease(target.remoteId.value, actionId)
        }
        return unsupported(actionId, clock, "A grab accepts only a cached release target")
    }

    private suspend fun importCommand(action: ServiceAction, actionId: ActionId): ActionResult {
        // The parameter must be text; a path of any other type is treated as missing.
        val path = (action.parameters["path"] as? ActionValue.Text)?.value
            ?: return unsupported(actionId, clock, "An import requires a server-local path")
        if (action.parameters.keys.any { it != "path" }) {
            return unsupported(actionId, clock, "Only path may accompany a ${nouns.name} import")
        }
        // The command name comes from secondaryTitle; for example, "Album" gives
        // DownloadedAlbumsScan.
        val body = ArrJson.Object(linkedMapOf(
            "name" to ArrJson.Text("Downloaded${nouns.secondaryTitle}sScan"),
            "path" to ArrJson.Text(path),
        ))
        return mutation(HttpMethod.POST, "/command", body, actionId, commandResponse = true)
    }

    private suspend fun renameCommand(action: ServiceAction, actionId: ActionId): ActionResult {
        val target = action.target ?: return unsupported(actionId, clock, "A rename action needs a library target")
        if (target.kind !in setOf(nouns.primaryKind, nouns.secondaryKind) || target.serviceId != serviceId) {
            return unsupported(actionId, clock, "The target is not managed by ${nouns.name}")
        }
        val ids = if (target.kind == nouns.primaryKind) {
            nouns.primaryPath
        } else {
            nouns.secondaryPath
        }
        // The id-list key comes from the resource path; for example, "album" gives albumIds.
        val body = ArrJson.Object(linkedMapOf(
            "name" to ArrJson.Text("RenameFiles"),
            "${ids}Ids" to ArrJson.Array(listOf(ArrJson.Text(target.remoteId.value))),
        ))
        return mutation(HttpMethod.POST, "/command", body, actionId, commandResponse = true)
    }

    /**
     * Shared tail of every write: it sends the request with the actionId, maps a failure to
     * failedResult, and maps a success to commandResult or completedResult.
     */
    private suspend fun mutation(
        method: HttpMethod,
        path: String,
        body: ArrJson?,
        actionId: ActionId,
        commandResponse: Boolean,
    ): ActionResult = when (val response = request(method, path, body, actionId)) {
        is ArrApiResult.Failure -> failedResult(actionId, response.failure, clock)
        is ArrApiResult.Success -> if (commandResponse) {
            commandResult(actionId, response.body, clock)
        } else {
            completedResult(actionId, clock)
        }
    }

    private suspend fun request(
        method: HttpMethod,
        path: String,
        body: ArrJson? = null,
        actionId: ActionId? = null,
    ): ArrApiResult = api.request(method, if (path.startsWith("/api/v1/")) path else "/api/v1$path", body, actionId)

    /**
     * Fixed set reported by a successful probe. Only the archived-warning entry depends on nouns.
     */
    private fun capabilities(): Set<Capability> = buildSet {
        add(Capability("library.${nouns.primaryPath}", true))
        add(Capability("library.${nouns.secondaryPath}", true))
        add(Capability("wanted.missing", true))
        add(Capability("queue", true))
        add(Capability("history", true))
        add(Capability("calendar", true))
        add(Capability("quality-profiles", true))
        add(Capability("metadata-profiles", true))
        add(Capability("add", true))
        add(Capability("edit", true))
        add(Capability("delete", true))
        add(Capability("monitor", true))
        add(Capability("commands", true, "Search, import, and rename commands"))
        add(Capability("release-grab", true, "Requires a complete cached release"))
        add(Capability("interactive.grab", true, "Requires cached guid and indexerId"))
        if (nouns.archivedWarning) {
            add(Capability("upstream.archived", true, "Readarr upstream is archived; API support is best-effort and version-probed"))
        }
    }

    /**
     * Concatenates upserts and events in batch order, unions the deletions and keeps the first
     * non-null cursor. reconciledAt is the caller's now rather than any sub-batch time.
     */
    private fun mergeBatches(now: Instant, batches: List<SyncBatch>): SyncBatch = SyncBatch(
        upserts = batches.flatMap { it.upserts },
        deleted = batches.flatMap { it.deleted }.toSet(),
        timelineEvents = batches.flatMap { it.timelineEvents },
        nextCursor = batches.firstNotNullOfOrNull { it.nextCursor },
        reconciledAt = now,
    )

    /**
     * A batch with no changes and no cursor, stamped with now.
     */
    private fun emptyBatch(now: Instant): SyncBatch = SyncBatch(emptyList(), emptySet(), emptyList(), null, now)

    /**
     * Per-product names and keys used to build resource paths, JSON keys, command names and stream
     * names. parentKeys is handed to entitySnapshot for primary records.
     */
    data class Nouns(
        val name: String,
        val productName: String,
        val primaryPath: String,
        val secondaryPath: String,
        val primaryTitle: String,
        val secondaryTitle: String,
        val primaryKind: ItemKind,
        val secondaryKind: ItemKind,
        val primaryIdKey: String,
        val secondaryIdKey: String,
        val parentKeys: Array<String>,
        val archivedWarning: Boolean = false,
    )

    private companion object {
        /** Fields an add action may carry. */
        val CREATE_FIELDS = setOf(
            "foreignId",
            "rootFolderPath",
            "qualityProfileId",
            "metadataProfileId",
            "monitored",
            "tags",
        )
        // A Kinds scope must contain all seven of these kinds to be routed to the calendar
        // refresh.
        val CALENDAR_SCOPE_KINDS = setOf(
            ItemKind.MOVIE,
            ItemKind.SERIES,
            ItemKind.EPISODE,
            ItemKind.ARTIST,
            ItemKind.ALBUM,
            ItemKind.AUTHOR,
            ItemKind.BOOK,
        )
        // Fields an edit may change. foreignId and any unlisted key make actionParameters reject
        // the edit.
        val EDIT_FIELDS = setOf(
            "rootFolderPath", "qualityProfileId", "metadataProfileId", "monitored", "tags"
        )
    }
}
