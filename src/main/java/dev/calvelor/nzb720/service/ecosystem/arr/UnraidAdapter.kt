/*
 * Talks to Unraid's GraphQL API, with every request sent as a POST to /graphql through one
 * ArrApiClient. probe checks the endpoint binding and the reported OS and API versions, then
 * introspects the schema into UnraidFeatures and caches them in negotiated. refresh, search,
 * execute and events reuse that cache through ensureFeatures, which negotiates lazily if probe has
 * not run. Inventory queries are assembled from the negotiated features and mapped by
 * UnraidSnapshotMapper. Mutations are built only for operations the schema lists. The top-level
 * helpers parse GraphQL JSON, derive search results and available actions, and clamp or redact
 * text before it leaves the adapter.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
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
import dev.calvelor.nzb720.core.model.TimelineOrdering
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.security.DefaultDiagnosticRedactor

import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The binding and clock are kept as private properties because probe compares endpoint ids and
 * every result is stamped from this clock. The same transport and clock go to both the base
 * adapter and unraidClient.
 */
class UnraidAdapter(
    serviceId: ServiceId,
    private val unraidBinding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val unraidClock: Clock = Clock.systemUTC(),
) : VersionPinnedServiceAdapter(
    serviceId,
    ServiceKind.UNRAID,
    unraidBinding,
    transport,
    unraidClock,
) {
    private val unraidClient = ArrApiClient(serviceId, unraidBinding, transport, unraidClock)
    @Volatile
    private var negotiated: UnraidFeatures? = null

    /**
     * Runs in a fixed order: binding check, identity query, API major check, then schema
     * introspection. Only a failed identity call is Unreachable. A failed schema call still yields
     * Compatible, with identity-only features.
     */
    override suspend fun probe(context: RequestContext): ProbeResult {
        val observedAt = unraidClock.instant()
        // This rejects a context aimed at another service or endpoint before any request is sent.
        if (context.serviceId != serviceId || context.endpointId != unraidBinding.endpointId) {
            return ProbeResult.Incompatible("Probe is not bound to this service endpoint", observedAt)
        }
        // A transport or GraphQL failure returns Unreachable inside the when. The elvis catches
        // only a success whose body lacks a data object.
        val identityData = when (val root = graphQl(IDENTITY_QUERY)) {
            is ArrApiResult.Failure -> return ProbeResult.Unreachable(root.failure, observedAt)
            is ArrApiResult.Success -> root.body.graphQlDataOrNull()
        } ?: return ProbeResult.Incompatible("Endpoint did not match the official Unraid GraphQL identity schema", observedAt)
        val identity = identityData.unraidIdentity()
            ?: return ProbeResult.Incompatible("Endpoint did not report a supported Unraid OS and API version", observedAt)
        // Only the major part is compared. For example, "4.10.0" gives 4 and passes, "3.9" gives 3
        // and fails, and anything whose prefix is not an integer fails. The version text is cut to
        // 32 characters in the message.
        if (identity.apiVersion.substringBefore('.').toIntOrNull() != SUPPORTED_API_MAJOR) {
            return ProbeResult.Incompatible(
                "Unraid API ${identity.apiVersion.take(32)} is outside the reviewed v4 contract",
                observedAt,
            )
        }
        val features = when (val schema = graphQl(SCHEMA_QUERY)) {
            is ArrApiResult.Failure -> UnraidFeatures.identityOnly()
            is ArrApiResult.Success -> schema.body.graphQlDataOrNull()?.let(UnraidFeatures::fromSchema)
                ?: UnraidFeatures.identityOnly()
        }
        // Each probe replaces the cached features, so features negotiated earlier are refreshed.
        negotiated = features
        return ProbeResult.Compatible(identity.displayVersion, features.capabilities(identity.apiVersion), observedAt)
    }

    /**
     * The cursor is ignored. Every scope fetches the whole inventory in one query and filters
     * locally, and a failed query throws out of requireData. The other batch arguments are always
     * an empty set, an empty list and null.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val observedAt = unraidClock.instant()
        val features = ensureFeatures()
        val snapshots = fetchSnapshots(features, observedAt).filterFor(scope)
        return SyncBatch(
            snapshots,
            emptySet(),
            emptyList(),
            null,
            observedAt,
        )
    }

    /**
     * Emits at most one page, or none when the query names source services that exclude this one.
     */
    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) return@flow
        val features = ensureFeatures()
        val observedAt = unraidClock.instant()
        // Because the needle is trimmed, a blank query text becomes the empty string, which every
        // snapshot's search text contains, so all snapshots of the allowed kinds match.
        val needle = query.text.trim()
        val snapshots = fetchSnapshots(features, observedAt)
        val matching = snapshots.asSequence()
            .filter { query.kinds.isEmpty() || it.ref.kind in query.kinds }
            .filter { snapshot ->
                snapshot.searchText().contains(needle, ignoreCase = true)
            }
            .map { it.toSearchResult(features, observedAt) }
            .toList()
        // Log hits carry no item reference, so they are included only when kinds are unrestricted
        // or UNKNOWN is requested, and only if the schema exposes logs.
        val logMatches = if ((query.kinds.isEmpty() || ItemKind.UNKNOWN in query.kinds) && features.searchableLogs) {
            searchLogs(needle, features, observedAt)
        } else {
            emptyList()
        }
        // Entity matches come before log matches, so pageSize truncation drops log hits first. The
        // null cursor means there is no next page.
        emit(SearchPage((matching + logMatches).take(query.pageSize), serviceId, null))
    }

    /**
     * Checks run cheapest first: target service, destructive confirmation, then schema support.
     * Only the last may trigger a network call, through ensureFeatures.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult {
        // A null target passes this check.
        if (action.target?.serviceId?.let { it != serviceId } == true) {
            return rejected(actionId, "Action target belongs to another service")
        }
        // For example, STOP with destructive=false is rejected without contacting the server.
        // START and CHECK_UPDATES are not in the set and need no confirmation.
        if (action.type in destructiveUnraidActions && !action.destructive) {
            return rejected(actionId, "${action.type.name.lowercase()} requires explicit destructive-action confirmation")
        }
        val features = ensureFeatures()
        val mutation = mutationFor(action, features)
            ?: return rejected(
                actionId,
                "${action.type.name.lowercase()} is not exposed by the negotiated Unraid API schema",
            )
        // GraphQL-level errors have already become Failure in graphQl. On success the response
        // body is not inspected.
        return when (val result = graphQl(mutation, actionId)) {
            is ArrApiResult.Failure -> ActionResult(actionId, ActionOutcome.FAILED, unraidClock.instant(), null, result.failure)
            is ArrApiResult.Success -> ActionResult(actionId, ActionOutcome.COMPLETED, unraidClock.instant(), null, null)
        }
    }

    /**
     * A foreign item throws IllegalArgumentException from require. Everything comes back in one
     * page, so any non-null page cursor gets an empty page, with the last argument true.
     */
    override suspend fun events(item: ItemRef, page: PageCursor?): EventPage {
        require(item.serviceId == serviceId) { "Item belongs to another service" }
        if (page != null) return EventPage(emptyList(), null, true)
        val features = ensureFeatures()
        val observedAt = unraidClock.instant()
        val logs = when {
            // A container's remoteId is used directly as the Docker id. Host logs apply only to
            // the host entity whose remoteId is "host".
            item.kind == ItemKind.CONTAINER && features.dockerLogs -> dockerLogLines(item.remoteId.value)
            item.kind == ItemKind.HOST && item.remoteId.value == HOST_ID && features.hostLogs -> hostLogLines()
            else -> emptyList()
        }
        // The cap of 400 is applied before sorting, so it keeps the first 400 fetched lines, not
        // the 400 newest.
        return EventPage(
            logs.map { it.toEvent(item, observedAt) }.take(MAX_TIMELINE_EVENTS).sortedWith(TimelineOrdering),
            null,
            true,
        )
    }

    /**
     * Uses the same fallback as probe, identity-only features on any failure or missing data, but
     * skips the identity and version checks.
     */
    private suspend fun ensureFeatures(): UnraidFeatures {
        negotiated?.let { return it }
        val features = when (val schema = graphQl(SCHEMA_QUERY)) {
            is ArrApiResult.Failure -> UnraidFeatures.identityOnly()
            is ArrApiResult.Success -> schema.body.graphQlDataOrNull()?.let(UnraidFeatures::fromSchema)
                ?: UnraidFeatures.identityOnly()
        }
        negotiated = features
        return features
    }

    /**
     * Throws UnraidAdapterException when the inventory query fails.
     */
    private suspend fun fetchSnapshots(features: UnraidFeatures, observedAt: Instant): List<EntitySnapshot> {
        val data = requireData(inventoryQuery(features))
        return UnraidSnapshotMapper(serviceId, observedAt).map(data, features)
    }

    /**
     * Each Docker container and each host log fetch is wrapped in optionalUnraidCall, so one
     * failing source contributes nothing instead of aborting the search. The Docker pass can add
     * up to 8×200 lines, and the final sort and take keep the 100 freshest.
     */
    private suspend fun searchLogs(
        needle: String,
        features: UnraidFeatures,
        observedAt: Instant,
    ): List<SearchResult> = buildList {
        if (features.dockerLogs) {
            val containers = optionalUnraidCall {
                requireData(inventoryQuery(features.dockerOnly())).dockerContainers()
            }.orEmpty().take(MAX_LOG_CONTAINERS)
            containers.forEach { container ->
                val id = container.text("id") ?: return@forEach
                val name = container.firstArrayText("names") ?: id
                optionalUnraidCall { dockerLogLines(id) }.orEmpty().forEach { line ->
                    val safeMessage = line.message.safeLogText()
                    // A match on the container name adds every log line of that container, not
                    // just lines whose text matches.
                    if (safeMessage.contains(needle, ignoreCase = true) || name.contains(needle, ignoreCase = true)) {
                        add(
                            SearchResult(
                                null,
                                serviceId,
                                safeMessage,
                                "Docker log · ${name.safeLabel()}",
                                line.at ?: observedAt,
                                false,
                                emptySet(),
                            ),
                        )
                    }
                }
            }
        }
        // Host logs are searched only if the Docker pass left fewer than 100 results.
        if (features.hostLogs && size < MAX_LOG_SEARCH_RESULTS) {
            optionalUnraidCall { hostLogLines() }.orEmpty().forEach { line ->
                val message = line.message.safeLogText()
                if (message.contains(needle, ignoreCase = true) || line.source.contains(needle, ignoreCase = true)) {
                    add(
                        SearchResult(
                            null,
                            serviceId,
                            message,
                            "Host log · ${line.source.safeLabel()}",
                            line.at ?: observedAt,
                            false,
                            emptySet(),
                        ),
                    )
                }
            }
        }
    }.sortedByDescending(SearchResult::freshness).take(MAX_LOG_SEARCH_RESULTS)

    /**
     * The id is escaped before interpolation. The limit of 200 is both requested from the server
     * and applied again locally. Lines without a message are dropped, and a missing or unparsable
     * timestamp becomes null.
     */
    private suspend fun dockerLogLines(containerId: String): List<UnraidLogLine> {
        val data = requireData(
            """
            query Nzb720DockerLogs {
              docker { logs(id: "${containerId.graphQlEscaped()}", tail: 200) {
                lines { timestamp message }
              } }
            }
            """.trimIndent(),
        ).objectField("docker")?.objectField("logs") ?: return emptyList()
        return data.objects("lines").take(LOG_TAIL_LINES).mapNotNull { line ->
            line.text("message")?.let { UnraidLogLine("Docker", it, line.text("timestamp")?.toInstantOrNull()) }
        }
    }

    /**
     * The file-list query is not wrapped, so its failure propagates to the caller. Each file's
     * content is fetched separately and may fail alone. Up to 4×200 lines are read and capped at
     * 400, all without timestamps.
     */
    private suspend fun hostLogLines(): List<UnraidLogLine> {
        val files = requireData(HOST_LOG_FILES_QUERY).objects("logFiles").take(MAX_HOST_LOG_FILES)
        return files.flatMap { file ->
            val path = file.text("path") ?: return@flatMap emptyList()
            val source = file.text("name") ?: "system"
            val query = """
                    query Nzb720HostLog {
                      logFile(path: "${path.graphQlEscaped()}", lines: 200) { content }
                    }
                    """.trimIndent()
            val content = optionalUnraidCall { requireData(query) }
                ?.objectField("logFile")?.text("content")
                .orEmpty()
            // Blank lines are removed before the 200-line cap, so they do not use up the quota.
            content.lineSequence().filter(String::isNotBlank).take(LOG_TAIL_LINES)
                .map { UnraidLogLine(source, it, null) }
                .toList()
        }.take(MAX_TIMELINE_EVENTS)
    }

    /**
     * Branches are tested in order, so a CONTAINER target with a Docker action never reaches the
     * VM branch. Each branch returns null unless the negotiated schema lists the operation, and
     * execute turns null into a rejection. The names differ per domain: RESTART maps to "restart"
     * for Docker but "reboot" for VMs, and RESUME maps to "unpause" versus "resume".
     */
    private fun mutationFor(action: ServiceAction, features: UnraidFeatures): String? {
        val target = action.target
        if (target?.kind == ItemKind.CONTAINER && action.type in dockerActionTypes) {
            val id = target.remoteId.value.graphQlEscaped()
            val operation = when (action.type) {
                ActionType.START -> "start"
                ActionType.STOP -> "stop"
                ActionType.RESTART -> "restart"
                ActionType.PAUSE -> "pause"
                ActionType.RESUME -> "unpause"
                ActionType.UPDATE -> "updateContainer"
                else -> return null
            }
            if (operation !in features.dockerMutations) return null
            return "mutation Nzb720DockerAction { docker { $operation(id: \"$id\") { id } } }"
        }
        if (action.type == ActionType.UPDATE_ALL) {
            // UPDATE_ALL is accepted with no target, a target without a kind, or a container
            // target.
            if (target?.kind != null && target.kind != ItemKind.CONTAINER) return null
            if ("updateAllContainers" !in features.dockerMutations) return null
            return "mutation Nzb720DockerUpdateAll { docker { updateAllContainers { id } } }"
        }
        if (action.type == ActionType.CHECK_UPDATES) {
            if (target?.kind != null && target.kind != ItemKind.CONTAINER) return null
            // This operation is looked up in the root mutation fields, not the Docker mutations.
            if ("refreshDockerDigests" !in features.rootMutations) return null
            return "mutation Nzb720DockerCheckUpdates { refreshDockerDigests }"
        }
        if (target?.kind == ItemKind.VIRTUAL_MACHINE && action.type in vmActionTypes) {
            val id = target.remoteId.value.graphQlEscaped()
            val operation = when (action.type) {
                ActionType.START -> "start"
                ActionType.STOP -> "stop"
                ActionType.RESTART -> "reboot"
                ActionType.PAUSE -> "pause"
                ActionType.RESUME -> "resume"
                ActionType.FORCE_STOP -> "forceStop"
                ActionType.RESET -> "reset"
                else -> return null
            }
            if (operation !in features.vmMutations) return null
            return "mutation Nzb720VmAction { vm { $operation(id: \"$id\") } }"
        }
        return null
    }

    /**
     * Callers either get the data object or catch UnraidAdapterException. A success without data
     * becomes a PARSE failure.
     */
    private suspend fun requireData(query: String): ArrJson.Object {
        return when (val result = graphQl(query)) {
            is ArrApiResult.Failure -> throw UnraidAdapterException(result.failure)
            is ArrApiResult.Success -> result.body.graphQlDataOrNull()
                ?: throw UnraidAdapterException(
                    ServiceFailure(FailureKind.PARSE, "Unraid returned an incomplete GraphQL response"),
                )
        }
    }

    /**
     * The body holds only a query string, with no variables, so every dynamic value must be
     * interpolated through graphQlEscaped.
     */
    private suspend fun graphQl(query: String, actionId: ActionId? = null): ArrApiResult {
        val result = unraidClient.request(
            HttpMethod.POST,
            "/graphql",
            ArrJson.Object(linkedMapOf("query" to ArrJson.Text(query))),
            actionId,
        )
        // A successful HTTP response can still carry GraphQL errors; treat those as a server failure.
        return when (result) {
            is ArrApiResult.Failure -> result
            is ArrApiResult.Success -> if (result.body.hasGraphQlErrors()) {
                // The HTTP status of the otherwise successful response is kept on the failure.
                ArrApiResult.Failure(
                    ServiceFailure(FailureKind.SERVER, "Unraid rejected the GraphQL operation", statusCode = result.statusCode),
                )
            } else {
                result
            }
        }
    }

    /**
     * Attention keeps the host entity and items whose payload updateStatus is exactly
     * "UPDATE_AVAILABLE". A Kinds scope that contains UNKNOWN keeps everything.
     */
    private fun List<EntitySnapshot>.filterFor(scope: SyncScope): List<EntitySnapshot> = when (scope) {
        SyncScope.Full -> this
        SyncScope.Attention -> filter { it.ref.kind == ItemKind.HOST || it.payload.text("updateStatus") == "UPDATE_AVAILABLE" }
        is SyncScope.Kinds -> filter { it.ref.kind in scope.kinds || ItemKind.UNKNOWN in scope.kinds }
        is SyncScope.Item -> filter { it.ref == scope.ref }
    }

    /**
     * Every rejection uses the UNSUPPORTED kind, including wrong-service and missing-confirmation
     * cases.
     */
    private fun rejected(actionId: ActionId, message: String): ActionResult = ActionResult(
        actionId,
        ActionOutcome.REJECTED,
        unraidClock.instant(),
        null,
        ServiceFailure(FailureKind.UNSUPPORTED, message),
    )

    private companion object {
        private const val HOST_ID = "host"
        // This duplicates the literal 200 in the log queries, so changing it does not change what
        // the server returns.
        private const val LOG_TAIL_LINES = 200
        private const val MAX_HOST_LOG_FILES = 4
        private const val MAX_LOG_CONTAINERS = 8
        private const val MAX_LOG_SEARCH_RESULTS = 100
        private const val MAX_TIMELINE_EVENTS = 400
        private const val SUPPORTED_API_MAJOR = 4

        private val dockerActionTypes = setOf(
            ActionType.START, ActionType.STOP, ActionType.RESTART,
            ActionType.PAUSE, ActionType.RESUME, ActionType.UPDATE,
        )
        private val vmActionTypes = setOf(
            ActionType.START, ActionType.STOP, ActionType.PAUSE, ActionType.RESUME,
            ActionType.FORCE_STOP, ActionType.RESTART, ActionType.RESET,
        )
        // START, RESUME, CHECK_UPDATES and the other unlisted types run without the destructive
        // flag.
        private val destructiveUnraidActions = setOf(
            ActionType.STOP, ActionType.RESTART, ActionType.PAUSE,
            ActionType.FORCE_STOP, ActionType.RESET, ActionType.UPDATE, ActionType.UPDATE_ALL,
        )

        private val IDENTITY_QUERY = """
            query Nzb720Status {
              info { os { release } versions { core { api unraid } } }
            }
        """.trimIndent()

        // Each __type lookup is aliased so its field names land under a separate key, which
        // typeFields reads by alias.
        private val SCHEMA_QUERY = """
            query Nzb720Schema {
              queryRoot: __type(name: "Query") { fields { name } }
              mutationRoot: __type(name: "Mutation") { fields { name } }
              dockerType: __type(name: "Docker") { fields { name } }
              dockerMutations: __type(name: "DockerMutations") { fields { name } }
              vmMutations: __type(name: "VmMutations") { fields { name } }
            }
        """.trimIndent()

        private val HOST_LOG_FILES_QUERY = """
            query Nzb720HostLogFiles { logFiles { name path size modifiedAt } }
        """.trimIndent()

        // The info block is always present, and each other block depends on one feature flag. For
        // example, with only dockerInventory on and no update status, the result is "query
        // Nzb720Inventory { info {…} docker { containers {…} } }".
        private fun inventoryQuery(features: UnraidFeatures): String {
            val blocks = mutableListOf<String>()
            blocks += "info { os { hostname release uptime } versions { core { api unraid } } }"
            if (features.arrayHealth) {
                blocks += "array { state capacity { kilobytes { free used total } } disks { id name device status temp numErrors fsSize fsFree fsUsed type fsType isSpinning } caches { id name device status temp numErrors fsSize fsFree fsUsed type fsType isSpinning } parities { id name device status temp numErrors size type isSpinning } }"
            }
            if (features.diskHealth) {
                blocks += "disks { id name device size smartStatus temperature isSpinning }"
            }
            if (features.upsHealth) {
                blocks += "upsDevices { id name model status battery { chargeLevel estimatedRuntime health } power { inputVoltage outputVoltage loadPercentage nominalPower currentPower } }"
            }
            if (features.dockerInventory) {
                // When enabled, update statuses are nested inside the docker block, next to
                // containers.
                val update = if (features.dockerUpdateStatus) {
                    "containerUpdateStatuses { name updateStatus }"
                } else {
                    ""
                }
                blocks += "docker { containers { id names state status image created autoStart sizeRootFs sizeRw sizeLog } $update }"
            }
            if (features.vmInventory) {
                blocks += "vms { domains { id name state } }"
            }
            return "query Nzb720Inventory { ${blocks.joinToString(" ")} }"
        }
    }
}

// Failures yield null; cancellation is always rethrown.
internal suspend fun <T> optionalUnraidCall(block: suspend () -> T): T? =
    try {
        block()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation is not swallowed. Only Exception
        // subclasses are caught; Errors still propagate.
        throw cancelled
    } catch (e: Exception) {
        null
    }

/**
 * Returns null when the body is not an object or its data is missing or not an object.
 */
internal fun ArrJson.graphQlDataOrNull(): ArrJson.Object? = asObject()?.objectField("data")
/**
 * Errors count only as a non-empty array. An empty array or a non-array value counts as no errors.
 */
internal fun ArrJson.hasGraphQlErrors(): Boolean =
    asObject()?.fields?.get("errors")?.asArray()?.values.orEmpty().isNotEmpty()

/**
 * The OS version prefers versions.core.unraid over os.release, and both it and the API version
 * must pass the format check. For example, "7.1.4" is accepted, while "8.0.0" or "5.0" returns
 * null.
 */
internal fun ArrJson.Object.unraidIdentity(): UnraidIdentity? {
    val info = objectField("info") ?: return null
    val os = info.objectField("os") ?: return null
    val versions = info.objectField("versions")?.objectField("core") ?: return null
    val osVersion =
        (versions.text("unraid") ?: os.text("release"))?.reviewedUnraidVersion()
            ?: return null
    val apiVersion = versions.text("api")?.reviewedUnraidVersion() ?: return null
    // Only Unraid 6.x and 7.x are supported.
    if (osVersion.substringBefore('.').toIntOrNull() !in setOf(6, 7)) return null
    return UnraidIdentity(osVersion, apiVersion)
}

/**
 * Requires leading digits plus up to four dot-separated alphanumeric or hyphen segments, at most
 * 80 characters after trimming. "6.12.10" and "7.0.0-beta.2" match; "v7" does not.
 */
private fun String.reviewedUnraidVersion(): String? =
    trim().takeIf { it.length <= 80 && it.matches(Regex("[0-9]+(?:[.][0-9A-Za-z-]+){0,4}")) }

/**
 * Reads the names under alias.fields[]. A missing alias gives an empty set.
 */
internal fun ArrJson.Object.typeFields(alias: String): Set<String> =
    objectField(alias)?.objects("fields").orEmpty().mapNotNull { it.text("name") }.toSet()

internal fun ArrJson.Object.objectField(key: String): ArrJson.Object? = fields[key]?.asObject()
internal fun ArrJson.Object.objects(key: String): List<ArrJson.Object> =
    fields[key]?.asArray()?.values.orEmpty().mapNotNull(ArrJson::asObject)

/**
 * Returns the first element with scalar text, skipping objects and other non-scalar entries.
 */
internal fun ArrJson.Object.firstArrayText(key: String): String? =
    fields[key]?.asArray()?.values.orEmpty().firstNotNullOfOrNull(ArrJson::scalarText)

internal fun ArrJson.Object.dockerContainers(): List<ArrJson.Object> =
    objectField("docker")?.objects("containers").orEmpty()

/**
 * Joins the remote id, coarse state and every payload value with spaces, so a search can match any
 * stored field.
 */
internal fun EntitySnapshot.searchText(): String = buildString {
    append(ref.remoteId.value)
    append(' ')
    append(coarseState)
    payload.values.forEach { value ->
        append(' ')
        when (value) {
            is EntityValue.Text -> append(value.value)
            is EntityValue.Number -> append(value.value)
            is EntityValue.Flag -> append(value.value)
            is EntityValue.TextList -> append(value.value.joinToString(" "))
        }
    }
}

/**
 * Null subtitle parts are skipped. Freshness is the fetch time, not the item's own timestamp.
 */
internal fun EntitySnapshot.toSearchResult(features: UnraidFeatures, now: Instant): SearchResult =
    SearchResult(
        item = ref,
        sourceServiceId = ref.serviceId,
        title = payload.text("title") ?: ref.remoteId.value,
        subtitle = listOfNotNull(
            coarseState,
            payload.text("resourceType"),
            payload.text("health"),
            payload.text("updateStatus"),
        ).joinToString(" \u00b7 "),
        freshness = now,
        cached = false,
        actions = actionsFor(features, ref.kind),
    )

/**
 * Uses the same operation names as mutationFor, so an action offered here is one execute can
 * build, provided both stay in sync.
 */
private fun actionsFor(features: UnraidFeatures, kind: ItemKind): Set<ActionType> = when (kind) {
    ItemKind.CONTAINER -> buildSet {
        if ("start" in features.dockerMutations) add(ActionType.START)
        if ("stop" in features.dockerMutations) add(ActionType.STOP)
        if ("restart" in features.dockerMutations) add(ActionType.RESTART)
        if ("pause" in features.dockerMutations) add(ActionType.PAUSE)
        if ("unpause" in features.dockerMutations) add(ActionType.RESUME)
        if ("updateContainer" in features.dockerMutations) add(ActionType.UPDATE)
        if ("updateAllContainers" in features.dockerMutations) add(ActionType.UPDATE_ALL)
        if ("refreshDockerDigests" in features.rootMutations) add(ActionType.CHECK_UPDATES)
    }

    ItemKind.VIRTUAL_MACHINE -> buildSet {
        if ("start" in features.vmMutations) add(ActionType.START)
        if ("stop" in features.vmMutations) add(ActionType.STOP)
        if ("pause" in features.vmMutations) add(ActionType.PAUSE)
        if ("resume" in features.vmMutations) add(ActionType.RESUME)
        if ("forceStop" in features.vmMutations) add(ActionType.FORCE_STOP)
        if ("reboot" in features.vmMutations) add(ActionType.RESTART)
        if ("reset" in features.vmMutations) add(ActionType.RESET)
    }

    else -> emptySet()
}

/**
 * safeLabel replaces blank text with "Unknown", so a blank non-null value is stored as "Unknown".
 * Only null leaves the key unset.
 */
internal fun MutableMap<String, EntityValue>.putText(key: String, value: String?) {
    value?.safeLabel()?.takeIf { it.isNotBlank() }?.let { put(key, EntityValue.Text(it)) }
}

internal fun MutableMap<String, EntityValue>.putFlag(key: String, value: Boolean?) {
    value?.let { put(key, EntityValue.Flag(it)) }
}

/**
 * Numeric text is stored as a number, for example "42" as 42.0. Text such as "NaN" parses but
 * fails isFinite, so it is stored as text. A non-finite JSON number is dropped.
 */
internal fun MutableMap<String, EntityValue>.putScalar(key: String, value: ArrJson?) {
    when (value) {
        is ArrJson.Number -> value.raw.toDoubleOrNull()
            ?.takeIf { it.isFinite() }
            ?.let { put(key, EntityValue.Number(it)) }

        is ArrJson.Text -> {
            val number = value.value.toDoubleOrNull()?.takeIf { it.isFinite() }
            if (number != null) put(key, EntityValue.Number(number)) else putText(key, value.value)
        }

        is ArrJson.Flag -> put(key, EntityValue.Flag(value.value))
        else -> Unit
    }
}

internal fun Map<String, EntityValue>.text(key: String): String? =
    (this[key] as? EntityValue.Text)?.value

/**
 * The string is trimmed and redacted before it is cut to 256 characters.
 */
internal fun String.safeLabel(): String =
    DefaultDiagnosticRedactor.redact(trim()).take(256).ifBlank { "Unknown" }

internal fun String.safeLogText(): String =
    DefaultDiagnosticRedactor.redact(trim()).take(512).ifBlank { "Log message redacted" }

/**
 * The string is cut to 512 characters first. Backslashes are escaped before quotes, so the added
 * escapes are not doubled; for example, a"b becomes a\"b.
 */
internal fun String.graphQlEscaped(): String =
    take(512).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
