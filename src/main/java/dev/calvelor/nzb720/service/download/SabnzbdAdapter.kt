/*
 * Connects a SABnzbd server to the app's download-service contract: it probes the server, turns
 * queue and history slots into entity snapshots, runs user actions, lists categories and uploads
 * NZBs for dispatch. Reads go through api, a GET to /api with mode and output=json in the query.
 * Writes go through apiPost, which posts form fields to /api and passes the parsed reply through
 * assertSuccess, so a reply whose status is false becomes a DownloadRequestException. Every
 * request is authenticated with the configured credential wrapped as
 * DownloadAuthentication.ApiKeyQuery. The adapter keeps no state of its own beyond what it hands
 * to the base class.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.HttpMethod

import java.time.Instant
import java.util.Locale

/**
 * Besides the generic adapter contract, this class is also a UsenetDispatchTarget, so callers can
 * push NZB uploads to it through supports and dispatchNzb.
 */
class SabnzbdAdapter(
    config: DownloadClientConfig,
    transport: DownloadTransport,
) : DownloadServiceAdapter(config, transport), UsenetDispatchTarget {
    override suspend fun probe(context: RequestContext): ProbeResult {
        // A non-null result from assertProbeContext ends the probe early, before any request is
        // made.
        assertProbeContext(context)?.let { return it }
        return try {
            val version = api("version").objectOrNull()
                ?.string("version")
                ?: "unknown"
            // The queue reply is discarded. The call is there so that a failing queue request ends
            // in the catch below and yields Unreachable instead of Compatible.
            api("queue")
            ProbeResult.Compatible(
                version = version,
                capabilities = capabilities(
                    "queue",
                    "history",
                    "addUrl",
                    "addFile",
                    "pause",
                    "resume",
                    "retry",
                    "delete",
                    "deleteData",
                    "globalPause",
                    "globalResume",
                    "reorder",
                    "rename",
                    "category",
                    "priority",
                    "speedLimit",
                ) + setOf(
                    unsupportedCapability(
                        "files",
                        "SABnzbd does not expose a stable per-job files API",
                    ),
                    unsupportedCapability(
                        "trackers",
                        "Usenet jobs have no torrent trackers",
                    ),
                ),
                observedAt = now(),
            )
        } catch (failure: DownloadRequestException) {
            // A 403 failure is swapped for an AUTHENTICATION failure that keeps status code 403.
            // Any other DownloadRequestException failure is passed on unchanged. Other exception
            // types are not caught here.
            ProbeResult.Unreachable(
                failure.failure.takeUnless { it.statusCode == 403 }
                    ?: ServiceFailure(
                        FailureKind.AUTHENTICATION,
                        "SABnzbd rejected the API key credentials",
                        statusCode = 403,
                    ),
                now(),
            )
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val workflow = when (scope) {
            is SyncScope.Attention -> queue().filterNot {
                it.coarseState.lowercase(Locale.ROOT) in setOf("downloading", "queued")
            }
            is SyncScope.Item -> queue().filter { it.ref.remoteId == scope.ref.remoteId } +
                history().filter { it.ref.remoteId == scope.ref.remoteId }
            else -> queue() + history()
        }
        // distinctBy keeps the first snapshot for each ref, so a job listed in both lanes appears
        // once, with its queue snapshot.
        return batch(workflow.distinctBy { it.ref })
    }

    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult =
        actionResult(actionId) {
            val id = action.target?.remoteId?.value
            when (action.type) {
                ActionType.ADD -> add(action)
                // With no target id, pause and resume go to the bare pause or resume mode, which
                // acts on the whole queue rather than on one job.
                ActionType.PAUSE -> id?.let { queueCommand("pause", it) } ?: command("pause")
                ActionType.RESUME -> id?.let { queueCommand("resume", it) } ?: command("resume")
                ActionType.DELETE -> delete(action, requireNotNull(id) { "Missing target" })
                ActionType.RETRY -> modeCommand("retry", targetId(action))
                ActionType.REORDER -> reorder(action)
                ActionType.RENAME -> queueCommand("rename", targetId(action), actionText(action, "name")!!)
                ActionType.SET_CATEGORY -> modeCommand("change_cat", targetId(action), actionText(action, "category")!!)
                ActionType.SET_PRIORITY -> queueCommand(
                    "priority",
                    targetId(action),
                    actionNumber(action, "priority")?.toString().orEmpty(),
                )
                ActionType.EDIT -> setLimits(action)
                else -> throw IllegalArgumentException("Unsupported SABnzbd action")
            }
            // The block yields the target id. That id is null for ADD and for the global pause and
            // resume.
            id
        }

    /**
     * Reads the categories config section. Entries that are not objects are skipped. Each
     * remaining entry takes its name field, or failing that its category field. Blank names are
     * dropped and duplicates removed, keeping first-seen order. If the reply has an unexpected
     * shape, the result is empty.
     */
    override suspend fun targetCategories(): List<String> = api("get_config&section=categories")
        .objectOrNull()
        ?.field("categories")
        ?.arrayOrNull()
        ?.values
        .orEmpty()
        .mapNotNull { value ->
            val category = value.objectOrNull() ?: return@mapNotNull null
            category.string("name") ?: category.string("category")
        }
        .filter(String::isNotBlank)
        .distinct()

    override fun supports(options: UsenetDispatchOptions): Boolean = when {
        // Adding at the top or adding paused has no mapping here, so requests with either option
        // are refused.
        options.addTop || options.addPaused -> false
        else -> true
    }

    override suspend fun dispatchNzb(request: UsenetDispatchRequest): UsenetDispatchReceipt {
        require(supports(request.options)) {
            "SABnzbd does not expose the selected queue option"
        }
        // Category and priority are sent only when set. In this path mode and output travel in the
        // query string, while add puts them in the multipart body.
        val parts = buildList {
            request.options.category?.let { add(MultipartPart("cat", it.toByteArray())) }
            request.options.priority?.let {
                add(MultipartPart("priority", it.toString().toByteArray()))
            }
            add(MultipartPart("nzbname", request.displayName.toByteArray()))
            add(
                MultipartPart(
                    "nzbfile",
                    request.nzbBytes,
                    "upload.nzb",
                    "application/x-nzb",
                ),
            )
        }
        val (contentType, body) = multipart(parts)
        val credential = requireCredential { DownloadAuthentication.ApiKeyQuery(it) }
        val response = json(
            request(
                HttpMethod.POST,
                "/api?mode=addfile&output=json",
                credential,
                mapOf("Content-Type" to contentType),
                body,
            ),
        ).objectOrNull()
            ?: throw DownloadRequestException(
                ServiceFailure(FailureKind.PARSE, "SABnzbd returned an invalid upload response"),
            )
        // Only a literal true status counts as success. A missing status fails here, whereas
        // assertSuccess fails only on an explicit false.
        if (response.bool("status") != true) {
            throw DownloadRequestException(
                ServiceFailure(FailureKind.SERVER, "SABnzbd rejected the NZB upload"),
            )
        }
        // nzo_ids may be an array, in which case non-string entries are dropped, or a single
        // string. Any other shape gives a receipt with no ids.
        val ids = response.field("nzo_ids")?.arrayOrNull()?.values
            ?.mapNotNull { it.stringOrNull() }
            ?: response.string("nzo_ids")?.let { listOf(it) }
            ?: emptyList()
        return UsenetDispatchReceipt(ids)
    }

    private suspend fun queue(): List<EntitySnapshot> {
        val root = api("queue").objectOrNull() ?: return emptyList()
        // Slots are read either from a nested queue object or, if that is absent, from the root
        // itself.
        val queue = root.field("queue")?.objectOrNull() ?: root
        return queue.objects("slots").mapNotNull { item ->
            val id = item.string("nzo_id") ?: return@mapNotNull null
            snapshot(
                remoteId = id,
                state = item.string("status") ?: "queued",
                title = item.string("filename") ?: item.string("nzb_name") ?: id,
                payload = standardPayload(
                    sizeBytes = item.double("mb")?.let { (it * MEGABYTE).toLong() },
                    remainingBytes = item.double("mbleft")?.let { (it * MEGABYTE).toLong() },
                    downloadRate = queue.double("kbpersec")?.let { (it * 1024).toLong() },
                    category = item.string("cat"),
                    priority = item.long("priority"),
                ),
            )
        }
    }

    private suspend fun history(): List<EntitySnapshot> {
        val root = api("history").objectOrNull() ?: return emptyList()
        val history = root.field("history")?.objectOrNull() ?: root
        return history.objects("slots").mapNotNull { item ->
            val id = item.string("nzo_id") ?: return@mapNotNull null
            snapshot(
                remoteId = id,
                state = item.string("status") ?: "history",
                title = item.string("name") ?: item.string("nzb_name") ?: id,
                payload = standardPayload(
                    sizeBytes = (item.double("bytes") ?: item.double("size"))?.toLong(),
                    category = item.string("category"),
                ) + failurePayload(item.string("fail_message")) +
                    mapOf("lane" to EntityValue.Text("history")),
                sortTime = item.long("completed")?.let(Instant::ofEpochSecond),
            )
        }
    }

    private suspend fun add(action: ServiceAction) {
        val url = actionText(action, "sourceUrl", required = false)
        val file = actionBytes(action, "nzbFile", required = false)
        // xor means exactly one source must be present. Supplying both, or neither, fails before
        // any request is sent.
        require((url == null) xor (file == null)) { "Supply exactly one NZB URL or NZB file" }
        val category = actionText(action, "category", required = false)
        val priority = actionNumber(action, "priority", required = false)?.toString()
        val credential = requireCredential { DownloadAuthentication.ApiKeyQuery(it) }
        if (url != null) {
            apiPost(
                buildMap {
                    put("mode", "addurl")
                    // The URL goes through validateAddUrl before it is sent as the name field.
                    put("name", validateAddUrl(url))
                    category?.let { put("cat", it) }
                    priority?.let { put("priority", it) }
                    put("output", "json")
                },
                credential,
            )
        } else {
            val (contentType, body) = multipart(
                buildList {
                    // Unlike dispatchNzb, this upload carries mode and output as multipart fields
                    // in the body of a POST to the bare /api path.
                    add(MultipartPart("mode", "addfile".toByteArray()))
                    add(MultipartPart("output", "json".toByteArray()))
                    category?.let { add(MultipartPart("cat", it.toByteArray())) }
                    priority?.let { add(MultipartPart("priority", it.toByteArray())) }
                    add(
                        MultipartPart(
                            "nzbfile",
                            file!!,
                            actionText(action, "name", required = false) ?: "upload.nzb",
                            "application/x-nzb",
                        ),
                    )
                },
            )
            assertSuccess(
                json(
                    request(
                        HttpMethod.POST,
                        "/api",
                        credential,
                        mapOf("Content-Type" to contentType),
                        body,
                    ),
                ),
            )
        }
    }

    private suspend fun delete(action: ServiceAction, id: String) {
        // A missing lane compares as not equal, so the action falls through to a queue delete.
        if (actionText(action, "lane", required = false).equals("history", ignoreCase = true)) {
            historyCommand("delete", id)
            return
        }
        apiPost(
            buildMap {
                put("mode", "queue")
                put("name", "delete")
                put("value", id)
                // Files on disk are deleted only when the deleteData flag is set.
                if (actionFlag(action, "deleteData")) put("del_files", "1")
                put("output", "json")
            },
            requireCredential { DownloadAuthentication.ApiKeyQuery(it) },
        )
    }

    private suspend fun reorder(action: ServiceAction) {
        val id = targetId(action)
        // A textual position is preferred. Otherwise a numeric one is used as its string form. It
        // is sent as value2 of the switch mode.
        val position = actionText(action, "position", required = false)
            ?: actionNumber(action, "position", required = false)?.toString()
            ?: throw IllegalArgumentException("Missing position")
        modeCommand("switch", id, position)
    }

    private suspend fun setLimits(action: ServiceAction) {
        // Any upload limit rejects the whole action before the download limit is looked at.
        require(actionNumber(action, "uploadLimitBytesPerSecond", required = false) == null) {
            "SABnzbd does not support an upload speed limit"
        }
        val limit = actionNumber(action, "downloadLimitBytesPerSecond", required = false)
        // apiPost returns a non-null value, so this check fails only when no download limit was
        // supplied. In that case nothing is sent.
        requireNotNull(
            limit?.let {
                apiPost(
                    mapOf(
                        "mode" to "config",
                        "name" to "set",
                        "section" to "misc",
                        "keyword" to "bandwidth_max",
                        "value" to it.toString(),
                        "output" to "json",
                    ),
                    requireCredential { DownloadAuthentication.ApiKeyQuery(it) },
                )
            },
        ) { "SABnzbd supports a download limit only" }
    }

    /**
     * Only the mode is sent, by GET. The reply is neither checked with assertSuccess nor returned.
     */
    private suspend fun command(mode: String) {
        api(mode)
    }

    private suspend fun queueCommand(name: String, id: String, value2: String? = null) {
        apiPost(
            linkedMapOf("mode" to "queue", "name" to name, "value" to id, "output" to "json").apply {
                value2?.let { put("value2", it) }
            },
            requireCredential { DownloadAuthentication.ApiKeyQuery(it) },
        )
    }

    private suspend fun historyCommand(name: String, id: String) {
        apiPost(
            mapOf("mode" to "history", "name" to name, "value" to id, "output" to "json"),
            requireCredential { DownloadAuthentication.ApiKeyQuery(it) },
        )
    }

    private suspend fun modeCommand(mode: String, id: String, value2: String? = null) {
        apiPost(
            linkedMapOf("mode" to mode, "value" to id, "output" to "json").apply {
                value2?.let { put("value2", it) }
            },
            requireCredential { DownloadAuthentication.ApiKeyQuery(it) },
        )
    }

    private suspend fun api(mode: String): JsonValue = json(
        request(
            HttpMethod.GET,
            "/api?mode=$mode&output=json",
            requireCredential { DownloadAuthentication.ApiKeyQuery(it) },
        ),
    )

    private suspend fun apiPost(
        fields: Map<String, String>,
        authentication: DownloadAuthentication,
    ): JsonValue = assertSuccess(
        json(
            request(
                HttpMethod.POST,
                "/api",
                authentication,
                mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                form(fields),
            ),
        ),
    )

    private fun assertSuccess(value: JsonValue): JsonValue = value.also {
        // Only an explicit false status fails. Replies that are not objects, or that have no
        // status, pass through unchanged.
        if (it.objectOrNull()?.bool("status") == false) {
            throw DownloadRequestException(
                ServiceFailure(FailureKind.SERVER, "SABnzbd rejected the requested action"),
            )
        }
    }

    private fun failurePayload(message: String?): Map<String, EntityValue> =
        message?.takeIf(String::isNotBlank)?.let { mapOf("failure" to EntityValue.Text(sanitize(it))) }
            ?: emptyMap()

    private companion object {
        // This is a binary megabyte, 2^20 bytes, and it is used to convert the queue's mb and
        // mbleft values.
        private const val MEGABYTE = 1_048_576.0
    }
}
