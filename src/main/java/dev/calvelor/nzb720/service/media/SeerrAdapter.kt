package dev.calvelor.nzb720.service.media

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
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
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class SeerrAdapter(
    override val serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: () -> Instant = { Instant.now() }
) : ServiceAdapter {
    private val client = MediaEndpointClient(
        serviceId = serviceId,
        binding = binding,
        transport = transport
    )
    private val endpointId = binding.endpointId

    override suspend fun probe(context: RequestContext): ProbeResult {
        val observedAt = clock()
        if (context.serviceId != serviceId || context.endpointId != endpointId) {
            return ProbeResult.Unreachable(
                ServiceFailure(FailureKind.POLICY, "Probe context does not match this Seerr endpoint"),
                observedAt
            )
        }
        return try {
            val status = status()
            when (val current = client.get("/api/v1/auth/me")) {
                is MediaCallResult.Json -> {
                    // Any failure while reading the account marks the server as incompatible.
                    if (runCatching { parseUser(current.value) }.isSuccess) {
                        ProbeResult.Compatible(
                            version = status.version,
                            capabilities = setOf(
                                Capability("status", true),
                                Capability("discovery", true),
                                Capability("search", true),
                                Capability("request-read", true, null),
                                Capability("request-mutations", true, "Server-side roles are enforced for each mutation"),
                                Capability("request-selection", true, null),
                                Capability("request-arr-links", true, "Uses Seerr's server-provided external Arr resource id")
                            ),
                            observedAt = observedAt
                        )
                    } else {
                        ProbeResult.Incompatible("Seerr returned an invalid authenticated account", observedAt)
                    }
                }
                is MediaCallResult.Failure -> ProbeResult.Unreachable(current.failure, observedAt)
            }
        } catch (error: MediaServiceException) {
            if (error.failure.kind == FailureKind.NOT_FOUND) {
                ProbeResult.Incompatible("Seerr API v1 was not found at the configured endpoint", observedAt)
            } else {
                ProbeResult.Unreachable(error.failure, observedAt)
            }
        }
    }

    suspend fun status(): SeerrStatus = parseStatus(client.get("/api/v1/status").requireJson())

    suspend fun currentUser(): SeerrUser = parseUser(client.get("/api/v1/auth/me").requireJson())

    suspend fun discover(
        mediaType: SeerrMediaType,
        page: Int = 1,
        language: String? = null
    ): SeerrPage<SeerrMedia> {
        require(page >= 1) { "Seerr discovery page must be positive" }
        val route = if (mediaType == SeerrMediaType.MOVIE) "movies" else "tv"
        return parseMediaPage(
            client.get("/api/v1/discover/$route${mediaQuery("page" to page, "language" to language)}").requireJson(),
            page
        )
    }

    suspend fun searchMedia(
        query: String,
        page: Int = 1,
        language: String? = null
    ): SeerrPage<SeerrMedia> {
        require(query.isNotBlank()) { "Seerr search query cannot be blank" }
        require(page >= 1) { "Seerr search page must be positive" }
        return parseMediaPage(
            client.get("/api/v1/search${mediaQuery("query" to query, "page" to page, "language" to language)}").requireJson(),
            page
        )
    }

    suspend fun requests(skip: Int = 0, take: Int = DEFAULT_REQUEST_PAGE_SIZE): SeerrPage<SeerrRequest> {
        require(skip >= 0) { "Seerr request offset cannot be negative" }
        require(take in 1..200) { "Seerr request page size must be between 1 and 200" }
        return parseRequestPage(
            client.get("/api/v1/request${mediaQuery("skip" to skip, "take" to take, "sort" to "added")}").requireJson(),
            skip,
            take
        )
    }

    suspend fun request(requestId: Long): SeerrRequest {
        require(requestId > 0) { "Seerr request ID must be positive" }
        return parseRequest(client.get("/api/v1/request/$requestId").requireJson())
    }

    suspend fun tvSeasons(mediaId: Long): List<SeerrSeason> {
        require(mediaId > 0) { "Seerr media ID must be positive" }
        val value = asObject(client.get("/api/v1/tv/$mediaId").requireJson(), "Seerr TV detail")
        return value.optionalArray("seasons").mapNotNull { raw ->
            val season = raw as? MediaJsonValue.Object ?: return@mapNotNull null
            val number = season.optionalLong("seasonNumber")?.toInt() ?: return@mapNotNull null
            if (number < 0) return@mapNotNull null
            SeerrSeason(
                seasonNumber = number,
                name = season.optionalString("name") ?: "Season $number",
                episodeCount = season.optionalLong("episodeCount")?.toInt()
            )
        }
    }

    suspend fun requestOptions(mediaType: SeerrMediaType): SeerrRequestOptions {
        val resource = if (mediaType == SeerrMediaType.MOVIE) "radarr" else "sonarr"
        val value = client.get("/api/v1/settings/$resource").requireJson()
        // The settings endpoint may answer with a bare list or an object holding "servers".
        val records = when (value) {
            is MediaJsonValue.Array -> value.values
            is MediaJsonValue.Object -> value.optionalArray("servers")
            else -> emptyList()
        }
        val servers = records.mapNotNull { raw ->
            val record = raw as? MediaJsonValue.Object ?: return@mapNotNull null
            val id = record.optionalLong("id") ?: return@mapNotNull null
            SeerrRequestServer(
                id = id,
                name = record.optionalString("name") ?: "Server $id",
                isDefault = record.optionalBoolean("isDefault") == true,
                isActive = record.optionalBoolean("isActive")
                    ?: record.optionalBoolean("active")
                    ?: true,
                profiles = record.optionalArray("profiles").mapNotNull { profile ->
                    val profileObject = profile as? MediaJsonValue.Object ?: return@mapNotNull null
                    val profileId = profileObject.optionalLong("id") ?: return@mapNotNull null
                    SeerrProfileOption(profileId, profileObject.optionalString("name") ?: "Profile $profileId")
                },
                rootFolder = record.optionalString("rootFolder")?.takeIf { it.isNotBlank() }
            )
        }
        return SeerrRequestOptions(mediaType, servers.filter { it.isActive })
    }

    suspend fun createRequest(draft: SeerrRequestDraft): SeerrRequest {
        val values = buildList {
            add("mediaType" to jsonString(draft.mediaType.wireValue))
            add("mediaId" to draft.mediaId.toString())
            if (draft.seasons.isNotEmpty()) {
                add("seasons" to jsonArray(draft.seasons.sorted().map(Int::toString)))
            }
            draft.serverId?.let { add("serverId" to it.toString()) }
            draft.profileId?.let { add("profileId" to it.toString()) }
            draft.rootFolder?.let { add("rootFolder" to jsonString(it)) }
        }
        return parseRequest(client.postJson("/api/v1/request", jsonObject(*values.toTypedArray())).requireJson())
    }

    suspend fun updateRequestStatus(requestId: Long, status: SeerrRequestStatus): SeerrRequest {
        require(requestId > 0) { "Seerr request ID must be positive" }
        val body = jsonObject("status" to status.wireValue.toString())
        return parseRequest(client.putJson("/api/v1/request/$requestId", body).requireJson())
    }

    suspend fun deleteRequest(requestId: Long) {
        require(requestId > 0) { "Seerr request ID must be positive" }
        client.delete("/api/v1/request/$requestId").requireJson()
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val observedAt = clock()
        return when (scope) {
            is SyncScope.Item -> refreshItem(scope.ref, observedAt)
            is SyncScope.Kinds -> if (ItemKind.REQUEST in scope.kinds) {
                refreshRequests(cursor, observedAt)
            } else {
                emptyBatch(observedAt)
            }
            SyncScope.Attention,
            SyncScope.Full -> refreshRequests(cursor, observedAt)
        }
    }

    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        emitAll(searchItems(query, ::searchMedia))
    }

    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = try {
        when (action.type) {
            ActionType.ADD -> {
                val request = createRequest(action.toRequestDraft())
                ActionResult(actionId, ActionOutcome.COMPLETED, clock(), request.id.toString(), null)
            }
            ActionType.APPROVE -> changeStatus(action, actionId, SeerrRequestStatus.APPROVED)
            ActionType.DECLINE -> changeStatus(action, actionId, SeerrRequestStatus.DECLINED)
            ActionType.DELETE -> {
                val id = action.requestTargetId()
                    ?: return rejected(actionId, "A Seerr request target is required")
                deleteRequest(id)
                ActionResult(actionId, ActionOutcome.COMPLETED, clock(), id.toString(), null)
            }
            else -> rejected(actionId, "This action is not supported by Seerr")
        }
    } catch (error: MediaServiceException) {
        ActionResult(actionId, ActionOutcome.FAILED, null, null, error.failure)
    } catch (error: IllegalArgumentException) {
        rejected(actionId, error.message ?: "Invalid Seerr action")
    }

    private suspend fun refreshItem(item: ItemRef, observedAt: Instant): SyncBatch {
        require(item.serviceId == serviceId) { "Item belongs to another service" }
        return when (item.kind) {
            ItemKind.REQUEST -> {
                val remoteId = item.remoteId.value.toLongOrNull() ?: throw invalidItemId()
                val request = request(remoteId)
                SyncBatch(
                    listOf(request.toSnapshot(observedAt), request.media.toSnapshot(observedAt)),
                    emptySet(),
                    emptyList(),
                    null,
                    observedAt
                )
            }
            ItemKind.MOVIE, ItemKind.SERIES -> {
                val remoteId = item.remoteId.value.toLongOrNull() ?: throw invalidItemId()
                val media = media(item.kind, remoteId)
                SyncBatch(listOf(media.toSnapshot(observedAt)), emptySet(), emptyList(), null, observedAt)
            }
            else -> emptyBatch(observedAt)
        }
    }

    private suspend fun refreshRequests(cursor: SyncCursor?, observedAt: Instant): SyncBatch {
        val skip = cursor?.let(::requestCursorSkip) ?: 0
        val page = requests(skip)
        val snapshots = page.results.flatMap { request -> listOf(request.toSnapshot(observedAt), request.media.toSnapshot(observedAt)) }
        val nextCursor = page.results.takeIf { it.isNotEmpty() && it.size + skip < page.totalResults }?.let {
            SyncCursor(REQUEST_SYNC_STREAM, (skip + it.size).toString())
        }
        return SyncBatch(snapshots, emptySet(), emptyList(), nextCursor, observedAt)
    }

    private suspend fun media(kind: ItemKind, id: Long): SeerrMedia {
        val route = if (kind == ItemKind.MOVIE) "movie" else "tv"
        return parseMedia(client.get("/api/v1/$route/$id").requireJson())
    }

    private fun parseStatus(value: MediaJsonValue): SeerrStatus {
        val root = asObject(value, "Seerr status")
        return SeerrStatus(
            version = root.requiredString("version"),
            commitTag = root.optionalString("commitTag"),
            updateAvailable = root.optionalBoolean("updateAvailable")
        )
    }

    private fun parseUser(value: MediaJsonValue): SeerrUser {
        val root = asObject(value, "Seerr account")
        val user = root.optionalObject("user") ?: root
        return SeerrUser(
            id = user.optionalLong("id") ?: throw MediaServiceException(parseFailure("Seerr account has no ID")),
            displayName = user.optionalString("displayName") ?: user.optionalString("username") ?: "Unknown user",
            email = user.optionalString("email"),
            permissions = user.optionalLong("permissions")
        )
    }

    private fun parseMediaPage(value: MediaJsonValue, fallbackPage: Int): SeerrPage<SeerrMedia> {
        val root = asObject(value, "Seerr media page")
        val pageInfo = root.optionalObject("pageInfo")
        val results = root.optionalArray("results").mapNotNull { (it as? MediaJsonValue.Object)?.let(::parseMedia) }
        val page = pageInfo?.optionalLong("page")?.toInt() ?: fallbackPage
        val pageSize = pageInfo?.optionalLong("pageSize")?.toInt() ?: results.size
        val totalResults = pageInfo?.optionalLong("results")?.toInt() ?: results.size
        val totalPages = pageInfo?.optionalLong("pages")?.toInt()
        return SeerrPage(
            page = page,
            pageSize = pageSize,
            totalResults = totalResults,
            results = results,
            nextPage = totalPages?.takeIf { page < it }?.let { page + 1 }
        )
    }

    private fun parseRequestPage(value: MediaJsonValue, skip: Int, take: Int): SeerrPage<SeerrRequest> {
        val root = asObject(value, "Seerr request page")
        val pageInfo = root.optionalObject("pageInfo")
        val results = root.optionalArray("results").mapNotNull { (it as? MediaJsonValue.Object)?.let(::parseRequest) }
        val totalResults = pageInfo?.optionalLong("results")?.toInt() ?: results.size
        val pageSize = pageInfo?.optionalLong("pageSize")?.toInt()?.takeIf { it > 0 } ?: take
        val currentPage = skip / take + 1
        return SeerrPage(
            page = currentPage,
            pageSize = pageSize,
            totalResults = totalResults,
            results = results,
            nextPage = (currentPage + 1).takeIf { skip + results.size < totalResults && results.isNotEmpty() }
        )
    }

    private fun parseRequest(value: MediaJsonValue): SeerrRequest = parseRequest(asObject(value, "Seerr request"))

    private fun parseRequest(value: MediaJsonValue.Object): SeerrRequest {
        val id = value.optionalLong("id") ?: throw MediaServiceException(parseFailure("Seerr request has no ID"))
        val media = parseMedia(value.optionalObject("media") ?: throw MediaServiceException(parseFailure("Seerr request has no media")))
        return SeerrRequest(
            id = id,
            status = SeerrRequestStatus.fromWireValue(value.optionalLong("status")?.toInt()),
            media = media,
            requestedBy = value.optionalObject("requestedBy")?.let {
                it.optionalString("displayName") ?: it.optionalString("username")
            },
            createdAt = value.optionalInstant("createdAt"),
            updatedAt = value.optionalInstant("updatedAt")
        )
    }

    private fun parseMedia(value: MediaJsonValue): SeerrMedia = parseMedia(asObject(value, "Seerr media"))

    private fun parseMedia(value: MediaJsonValue.Object): SeerrMedia {
        val type = SeerrMediaType.fromWireValue(value.optionalString("mediaType") ?: "")
            ?: throw MediaServiceException(parseFailure("Seerr media has an unknown type"))
        val id = value.optionalLong("id") ?: throw MediaServiceException(parseFailure("Seerr media has no ID"))
        val mediaInfo = value.optionalObject("mediaInfo")
        return SeerrMedia(
            id = id,
            mediaType = type,
            title = value.optionalString("title") ?: value.optionalString("name") ?: "Unknown title",
            overview = value.optionalString("overview"),
            releaseDate = value.optionalString("releaseDate")
                ?: value.optionalString("firstAirDate")
                ?: value.optionalString("release_date")
                ?: value.optionalString("first_air_date"),
            posterPath = value.optionalString("posterPath") ?: value.optionalString("poster_path"),
            availabilityStatus = mediaInfo?.optionalLong("status")?.toInt(),
            requestId = mediaInfo?.optionalLong("requestId"),
            arrId = mediaInfo?.optionalLong("externalServiceId")
        )
    }

    private fun SeerrRequest.toSnapshot(observedAt: Instant): EntitySnapshot {
        val ref = ItemRef(serviceId, ItemKind.REQUEST, RemoteId(id.toString()), RemoteId(media.id.toString()))
        return EntitySnapshot(
            ref,
            RemoteId(media.id.toString()),
            updatedAt ?: createdAt,
            status?.name?.lowercase() ?: "unknown",
            buildMap {
                put("title", EntityValue.Text(media.title))
                put("mediaType", EntityValue.Text(media.mediaType.wireValue))
                media.arrId?.let { put("arrId", EntityValue.Number(it.toDouble())) }
                requestedBy?.let { put("requestedBy", EntityValue.Text(it)) }
            },
            null,
            observedAt
        )
    }

    private fun SeerrMedia.toSnapshot(observedAt: Instant): EntitySnapshot {
        val ref = toItemRef()
        val state = availabilityStatus?.toString() ?: "unknown"
        return EntitySnapshot(
            ref,
            null,
            null,
            state,
            buildMap {
                put("title", EntityValue.Text(title))
                overview?.let { put("overview", EntityValue.Text(it.take(MAX_OVERVIEW_LENGTH))) }
                releaseDate?.let { put("releaseDate", EntityValue.Text(it)) }
                requestId?.let { put("requestId", EntityValue.Number(it.toDouble())) }
                arrId?.let { put("arrId", EntityValue.Number(it.toDouble())) }
            },
            null,
            observedAt
        )
    }

    private fun SeerrMedia.toItemRef(): ItemRef = ItemRef(serviceId, itemKind, RemoteId(id.toString()))

    private val SeerrMedia.itemKind: ItemKind
        get() = if (mediaType == SeerrMediaType.MOVIE) ItemKind.MOVIE else ItemKind.SERIES

    private suspend fun changeStatus(
        action: ServiceAction,
        actionId: ActionId,
        status: SeerrRequestStatus
    ): ActionResult {
        val requestId = action.requestTargetId() ?: return rejected(actionId, "A Seerr request target is required")
        val updated = updateRequestStatus(requestId, status)
        return ActionResult(actionId, ActionOutcome.COMPLETED, clock(), updated.id.toString(), null)
    }

    private fun ServiceAction.toRequestDraft(): SeerrRequestDraft {
        val mediaId = (parameters["mediaId"] as? ActionValue.Number)?.value
            ?: target?.remoteId?.value?.toLongOrNull()
            ?: throw IllegalArgumentException("Seerr add requires numeric mediaId")
        val mediaType = (parameters["mediaType"] as? ActionValue.Text)?.value
            ?.let(SeerrMediaType::fromWireValue)
            ?: when (target?.kind) {
                ItemKind.MOVIE -> SeerrMediaType.MOVIE
                ItemKind.SERIES -> SeerrMediaType.TV
                else -> throw IllegalArgumentException("Seerr add requires mediaType movie or tv")
            }
        return SeerrRequestDraft(
            mediaType = mediaType,
            mediaId = mediaId,
            seasons = (parameters["seasons"] as? ActionValue.Text)?.value
                ?.let(::parseSeasons) ?: emptySet(),
            serverId = (parameters["serverId"] as? ActionValue.Number)?.value,
            profileId = (parameters["profileId"] as? ActionValue.Number)?.value,
            rootFolder = (parameters["rootFolder"] as? ActionValue.Text)?.value
        )
    }

    private fun ServiceAction.requestTargetId(): Long? {
        val ref = target ?: return null
        if (ref.serviceId != serviceId || ref.kind != ItemKind.REQUEST) return null
        return ref.remoteId.value.toLongOrNull()
    }

    private fun requestCursorSkip(cursor: SyncCursor): Int {
        if (cursor.stream != REQUEST_SYNC_STREAM) {
            throw MediaServiceException(ServiceFailure(FailureKind.PARSE, "Invalid Seerr request cursor"))
        }
        return cursor.opaqueValue.toIntOrNull()?.takeIf { it >= 0 }
            ?: throw MediaServiceException(ServiceFailure(FailureKind.PARSE, "Invalid Seerr request cursor"))
    }

    private fun emptyBatch(observedAt: Instant): SyncBatch =
        SyncBatch(emptyList(), emptySet(), emptyList(), null, observedAt)

    private fun rejected(actionId: ActionId, message: String): ActionResult =
        ActionResult(actionId, ActionOutcome.REJECTED, clock(), null, ServiceFailure(FailureKind.UNSUPPORTED, message))

    private fun invalidItemId(): MediaServiceException =
        MediaServiceException(ServiceFailure(FailureKind.PARSE, "Invalid Seerr item ID"))

    private fun parseFailure(message: String): ServiceFailure =
        ServiceFailure(FailureKind.PARSE, message)

    private fun MediaJsonValue.Object.optionalInstant(name: String): Instant? =
        optionalString(name)?.let { value -> runCatching { Instant.parse(value) }.getOrNull() }

    /**
     * A reply of the wrong shape is a PARSE failure, like every other malformed Seerr reply.
     */
    private fun asObject(value: MediaJsonValue, label: String): MediaJsonValue.Object =
        value as? MediaJsonValue.Object ?: throw MediaServiceException(parseFailure("$label is not an object"))

    /**
     * Only the first page is searched. Results outside the query's kinds are dropped after the
     * fetch, and each one can be requested through ADD.
     */
    private fun searchItems(
        query: SearchQuery,
        search: suspend (String) -> SeerrPage<SeerrMedia>,
    ): Flow<SearchPage> = flow {
        // An empty sourceServices set means every service is searched.
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) return@flow
        val page = search(query.text)
        val results = page.results
            .filter { query.kinds.isEmpty() || it.itemKind in query.kinds }
            .take(query.pageSize)
            .map { media ->
                // Release date and overview are joined with " · "; with neither, subtitle is null.
                val subtitle = listOfNotNull(media.releaseDate, media.overview).joinToString(" · ").ifBlank { null }
                SearchResult(media.toItemRef(), serviceId, media.title, subtitle, clock(), false, setOf(ActionType.ADD))
            }
        emit(SearchPage(results, serviceId, page.nextPage?.let { PageCursor("$SEARCH_CURSOR_PREFIX$it") }))
    }

    /**
     * Reads a comma-separated season list such as "1,2,3"; a value that is not a number throws
     * IllegalArgumentException, which rejects the action.
     */
    private fun parseSeasons(value: String): Set<Int> =
        value.split(',').map(String::trim).filter(String::isNotEmpty).map { season ->
            season.toIntOrNull() ?: throw IllegalArgumentException("Seerr seasons must be numbers")
        }.toSet()

    // Values handed to jsonObject and jsonArray are JSON text already; only strings need quoting.
    private fun jsonObject(vararg fields: Pair<String, String>): String =
        fields.joinToString(separator = ",", prefix = "{", postfix = "}") { (name, value) -> "${jsonString(name)}:$value" }

    private fun jsonArray(values: List<String>): String = values.joinToString(separator = ",", prefix = "[", postfix = "]")

    /**
     * Quotes, backslashes and control characters are escaped, so any text stays one JSON string.
     */
    private fun jsonString(value: String): String = buildString {
        append('"')
        value.forEach { char ->
            when {
                char == '"' -> append("\\\"")
                char == '\\' -> append("\\\\")
                char < ' ' -> append("\\u%04x".format(char.code))
                else -> append(char)
            }
        }
        append('"')
    }

    private companion object {
        const val DEFAULT_REQUEST_PAGE_SIZE = 50
        const val MAX_OVERVIEW_LENGTH = 4_000
        const val REQUEST_SYNC_STREAM = "seerr-requests"
        const val REQUEST_CURSOR_PREFIX = "seerr-requests:"
        const val SEARCH_CURSOR_PREFIX = "seerr-search:"
    }

}
