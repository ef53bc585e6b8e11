/*
 * Adapts an NZBGet server's JSON-RPC interface to the download-service contract: it checks
 * compatibility, turns queue groups and history entries into entity snapshots, runs user actions
 * and uploads NZB files. Every remote call goes through rpc, which posts a numbered JSON request
 * with Basic credentials to /jsonrpc. rpc throws DownloadRequestException when the reply is not an
 * object or carries a non-null error. Both probe and dispatchNzb read the server version and
 * require major version 24 before going on.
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
import dev.calvelor.nzb720.service.media.MediaJsonValue as JsonValue
import java.time.Instant

class NzbgetAdapter(
    config: DownloadClientConfig,
    transport: DownloadTransport,
) : DownloadServiceAdapter(config, transport), UsenetDispatchTarget {
    /**
     * Counter shared by every rpc call, so each request carries a fresh id starting at 1.
     */
    private var rpcId = 1L

    override suspend fun probe(context: RequestContext): ProbeResult {
        // A non-null result from the context check ends the probe before any network call.
        assertProbeContext(context)?.let { return it }
        return try {
            val version = rpc("version").stringOrNull()
            if (version.isNullOrBlank()) {
                return ProbeResult.Incompatible("NZBGet did not return a version", now())
            }
            // The major version is the text before the first dot: "24.1" gives 24, "25.0" gives 25
            // and is incompatible, and a non-numeric prefix gives null.
            val majorVersion = version.substringBefore('.').toIntOrNull()
            if (majorVersion != SUPPORTED_MAJOR_VERSION) {
                return ProbeResult.Incompatible("NZBGet major version 24 is required", now())
            }
            // The LinkedHashSet keeps the listed order, with trackers appended last as
            // unsupported.
            ProbeResult.Compatible(
                version,
                LinkedHashSet(capabilities("queue", "history", "status", "addUrl", "addFile", "pause", "resume", "retry", "delete", "deleteData", "globalPause", "globalResume", "reorder", "rename", "category", "priority", "speedLimit", "files")).apply { add(unsupportedCapability("trackers", "Usenet jobs have no torrent trackers")) },
                now(),
            )
        } catch (failure: DownloadRequestException) {
            // Only transport and RPC failures become Unreachable; any other exception propagates.
            ProbeResult.Unreachable(failure.failure, now())
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val items = when {
            scope is SyncScope.Item -> details(scope.ref.remoteId.value)
            // Drops groups whose state is downloading or queued, compared case-insensitively;
            // history entries are not included in this scope.
            scope == SyncScope.Attention -> groups().filterNot { it.coarseState.lowercase() in setOf("downloading", "queued") }
            else -> groups() + history()
        }
        // distinctBy keeps the first snapshot per ref, so a queue group wins over a history entry
        // with the same ref.
        return batch(items.distinctBy { it.ref })
    }

    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = actionResult(actionId) {
        val id = action.target?.remoteId?.value
        when (action.type) {
            ActionType.ADD -> add(action)
            // With no target, the whole download queue is paused globally rather than a single
            // group.
            ActionType.PAUSE -> if (id == null) rpc("pauseDownload") else editQueue("GroupPause", id)
            ActionType.RESUME -> if (id == null) rpc("resumeDownload") else editQueue("GroupResume", id)
            ActionType.DELETE -> delete(action, targetId(action))
            ActionType.RETRY -> retry(targetId(action))
            ActionType.RECHECK -> historyAction("HistoryRetry", targetId(action))
            ActionType.REORDER -> reorder(action)
            ActionType.RENAME -> editQueue("GroupSetName", targetId(action), actionText(action, "name")!!)
            ActionType.SET_CATEGORY -> editQueue("GroupSetCategory", targetId(action), actionText(action, "category")!!)
            // The priority number is sent as text, e.g. 100 becomes "100"; a missing priority
            // becomes an empty string.
            ActionType.SET_PRIORITY -> editQueue("GroupSetPriority", targetId(action), actionNumber(action, "priority")?.toString().orEmpty())
            ActionType.EDIT -> setLimits(action)
            else -> require(false) { "Unsupported NZBGet action" }
        }
        // The block's value is the target id, which is null for global pause or resume and for
        // adds.
        id
    }

    override suspend fun targetCategories(): List<String> = rpc("config").arrayOrNull()?.values.orEmpty()
        .mapNotNull { entry ->
            val raw = entry.objectOrNull() ?: return@mapNotNull null
            // Only names such as "Category1.Name" or "Category12.Name" match, so "Category0.Name"
            // is skipped; blank values are dropped and distinct removes repeats.
            raw.string("Name")
                ?.takeIf { Regex("Category[1-9][0-9]*\\.Name").matches(it) }
                ?.let { raw.string("Value")?.takeIf(String::isNotBlank) }
        }.distinct()

    override fun supports(options: UsenetDispatchOptions): Boolean = true

    override suspend fun dispatchNzb(request: UsenetDispatchRequest): UsenetDispatchReceipt {
        val version = rpc("version").stringOrNull()
            ?: throw DownloadRequestException(ServiceFailure(FailureKind.PARSE, "NZBGet returned no version"))
        val majorVersion = version.substringBefore('.').toIntOrNull()
        // A version mismatch throws IllegalArgumentException from require, not
        // DownloadRequestException.
        require(majorVersion == SUPPORTED_MAJOR_VERSION) {
            "NZBGet version is not covered by the v24 upload contract"
        }
        val id = rpc("append", NzbgetV24AppendSerializer.params(request)).longOrNull()
            ?: throw DownloadRequestException(ServiceFailure(FailureKind.PARSE, "NZBGet returned an invalid NZBID"))
        // NZBGet signals a rejected upload with a zero or negative NZBID, so only positive ids
        // produce a receipt.
        if (id <= 0) throw DownloadRequestException(ServiceFailure(FailureKind.SERVER, "NZBGet rejected the NZB upload"))
        return UsenetDispatchReceipt(listOf(id.toString()))
    }

    private suspend fun groups(): List<EntitySnapshot> {
        val status = rpc("status").objectOrNull()
        // The server-wide DownloadRate is attached to every group, not measured per group.
        val speed = status?.long("DownloadRate")
        return rpc("listgroups").arrayOrNull()?.values.orEmpty().mapNotNull { item ->
            val raw = item.objectOrNull() ?: return@mapNotNull null
            val id = raw.long("NZBID")?.toString() ?: return@mapNotNull null
            // NZBGet reports group sizes in megabytes
            val total = raw.long("FileSizeMB")?.times(1_048_576)
            // Sizes come in megabytes, so 3 MB becomes 3,145,728 bytes.
            val remaining = raw.long("RemainingSizeMB")?.times(1_048_576)
            // A missing Status defaults to "queued" and a missing NZBName falls back to the id.
            snapshot(id, raw.string("Status") ?: "queued", raw.string("NZBName") ?: id, standardPayload(sizeBytes = total, remainingBytes = remaining, downloadRate = speed, category = raw.string("Category"), priority = raw.long("Priority")))
        }
    }

    private suspend fun history(): List<EntitySnapshot> = rpc("history").arrayOrNull()?.values.orEmpty().mapNotNull { item ->
        val raw = item.objectOrNull() ?: return@mapNotNull null
        val id = raw.long("NZBID")?.toString() ?: return@mapNotNull null
        val status = raw.string("Status") ?: "history"
        // Failure text is added only when Status contains "FAIL" ignoring case. The "history" lane
        // tag lets delete route the job to HistoryDelete, and HistoryTime is read as epoch
        // seconds.
        snapshot(id, status, raw.string("Name") ?: id, standardPayload(sizeBytes = raw.long("FileSize"), category = raw.string("Category"), priority = raw.long("Priority")) + (raw.string("Status")?.takeIf { it.contains("FAIL", true) }?.let { mapOf("failure" to EntityValue.Text(sanitize(it))) }.orEmpty()) + mapOf("lane" to EntityValue.Text("history")), sortTime = raw.long("HistoryTime")?.let(Instant::ofEpochSecond))
    }

    private suspend fun details(id: String): List<EntitySnapshot> {
        // Details come only from the live queue, so an id that exists only in history yields an
        // empty list.
        val group = groups().filter { it.ref.remoteId.value == id }
        // id.toLong throws NumberFormatException for a non-numeric id.
        val files = rpc("listfiles", listOf(0, 0, id.toLong())).arrayOrNull()?.values.orEmpty().mapNotNull { it.objectOrNull()?.string("Filename") }
        return group.map { it.copy(payload = it.payload + standardPayload(files = files)) }
    }

    private suspend fun add(action: ServiceAction) {
        val url = actionText(action, "sourceUrl", required = false)
        val file = actionBytes(action, "nzbFile", required = false)
        // Exactly one source is allowed; both or neither fails with IllegalArgumentException.
        require((url == null) != (file == null)) { "Supply exactly one NZB URL or NZB file" }
        val filename = actionText(action, "name", required = false) ?: "nzb720-upload.nzb"
        val category = actionText(action, "category", required = false).orEmpty()
        val priority = actionNumber(action, "priority", required = false) ?: 0L
        // URLs go straight to appendurl with fixed extra arguments; file uploads go through
        // dispatchNzb, which checks the version again.
        if (url != null) rpc("appendurl", listOf(filename, validateAddUrl(url), category, priority, false, false, "", 0, "score"))
        else dispatchNzb(UsenetDispatchRequest(file!!, filename, UsenetDispatchOptions(category, priority)))
    }

    private suspend fun delete(action: ServiceAction, id: String) {
        // A "history" lane, matched case-insensitively, deletes the history entry; otherwise the
        // queue group is deleted, and with deleteData set GroupFinalDelete is used instead.
        if (actionText(action, "lane").equals("history", true)) historyAction("HistoryDelete", id)
        else editQueue(if (actionFlag(action, "deleteData")) "GroupFinalDelete" else "GroupDelete", id)
    }

    // Falls back to a plain retry when the job cannot be redownloaded
    private suspend fun retry(id: String) {
        // Any DownloadRequestException from HistoryRedownload triggers HistoryRetry; a failure of
        // that second call propagates.
        try { historyAction("HistoryRedownload", id) } catch (_: DownloadRequestException) { historyAction("HistoryRetry", id) }
    }

    private suspend fun reorder(action: ServiceAction) {
        // A text position takes precedence; a numeric one is turned into text, so 3 becomes "3".
        val position = actionText(action, "position") ?: actionNumber(action, "position")?.toString()
            ?: throw IllegalArgumentException("Missing position")
        val command = when (position.lowercase()) {
            "top" -> "GroupMoveTop"
            "bottom" -> "GroupMoveBottom"
            "up" -> "GroupMoveOffset"
            "down" -> "GroupMoveOffset"
            else -> "GroupMoveOffset"
        }
        // "up" maps to -1 and "down" to 1, top and bottom need no argument, and any other text
        // such as "-5" is passed through as the offset.
        val offset = when (position.lowercase()) { "top", "bottom" -> null; "up" -> "-1"; "down" -> "1"; else -> position }
        editQueue(command, targetId(action), offset)
    }

    private suspend fun setLimits(action: ServiceAction) {
        // Any upload limit is rejected because only a download rate can be set.
        require(actionNumber(action, "uploadLimitBytesPerSecond") == null) { "NZBGet does not support an upload speed limit" }
        // Bytes per second are divided by 1024 using integer division: 2,097,152 becomes 2048, and
        // 500 becomes 0.
        rpc("rate", listOf((actionNumber(action, "downloadLimitBytesPerSecond") ?: throw IllegalArgumentException("Missing download speed limit")) / 1_024))
    }

    private suspend fun editQueue(command: String, id: String, argument: String? = null) {
        val idList = listOf(id.toLong())
        // An empty string fills the argument slot when there is none, keeping the command,
        // argument and id-list order.
        val params = if (argument == null) listOf(command, "", idList) else listOf(command, argument, idList)
        rpc("editqueue", params)
    }

    private suspend fun historyAction(command: String, id: String) {
        // Uses the same editqueue shape as a queue edit with no argument.
        rpc("editqueue", listOf(command, "", listOf(id.toLong())))
    }

    private suspend fun rpc(method: String, params: List<Any?> = emptyList()): JsonValue {
        // The post-increment gives this call the current id and advances the counter for the next
        // call.
        val id = rpcId++
        val response = json(request(HttpMethod.POST, "/jsonrpc", requireCredential(DownloadAuthentication::Basic), mapOf("Content-Type" to "application/json"), jsonObject(mapOf("method" to method, "params" to params, "id" to id))))
        val root = response.objectOrNull() ?: throw DownloadRequestException(ServiceFailure(FailureKind.PARSE, "NZBGet returned a non-object RPC response"))
        val error = root.field("error")
        // An error field counts only when it is present and not JSON null; its details are not
        // carried into the failure.
        if (error != null && error !is JsonValue.Null) throw DownloadRequestException(ServiceFailure(FailureKind.SERVER, "NZBGet rejected the RPC command"))
        // A missing result becomes JsonValue.Null, so callers' OrNull readers return null instead
        // of throwing.
        return root.field("result") ?: JsonValue.Null
    }

    private companion object {
        private const val SUPPORTED_MAJOR_VERSION = 24
        private const val MEGABYTE = 1_048_576L
    }
}
