/*
 * Adapts a Transmission daemon to the download-service adapter contract by turning probes, syncs
 * and actions into JSON-RPC calls posted to /transmission/rpc. Every operation goes through rpc,
 * which sends the cached session id, retries once when the server answers 409 with a new id, and
 * returns the reply's "arguments" value. probe derives the capability set from the session's
 * rpc-version, refresh maps torrent-get rows into entity snapshots, and execute sends each action
 * type to an RPC method or to a helper that builds its arguments. The cached session id is the
 * only mutable state, and it is shared by all calls on one instance.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.service.media.MediaJsonValue as JsonValue

import java.time.Instant

class TransmissionAdapter(
    config: DownloadClientConfig,
    transport: DownloadTransport,
) : DownloadServiceAdapter(config, transport), TorrentCategoryProvider {
    /**
     * Written by rpc and read by every later request, so volatile makes a token stored by one
     * coroutine's thread visible to the others; null means the header is left off.
     */
    @Volatile
    private var sessionId: String? = null

    override suspend fun probe(context: RequestContext): ProbeResult {
        // A non-null result from assertProbeContext ends the probe before any network call.
        assertProbeContext(context)?.let { return it }
        val arguments = try {
            rpc("session-get")
        } catch (error: DownloadRequestException) {
            // Transport, HTTP and RPC errors from session-get all surface here as Unreachable,
            // carrying the request's failure.
            return ProbeResult.Unreachable(error.failure, now())
        }
        return try {
            // A reply whose arguments are not an object is read as an empty session, so the
            // version falls back to "unknown" and rpc-version to 0.
            val session = arguments.objectOrNull() ?: JsonValue.Object(emptyMap())
            val rpcVersion = session.long("rpc-version") ?: 0L
            // Labels are only offered from RPC version 16; a missing version counts as 0, so the
            // label capabilities are marked unsupported.
            val labels = rpcVersion >= 16
            val version = session.string("version") ?: "unknown"
            val capabilities = linkedSetOf<Capability>().apply {
                // These capabilities are declared supported regardless of the RPC version
                // reported.
                addAll(capabilities("queue", "status", "addUrl", "addFile", "pause", "resume", "delete", "deleteData", "globalPause", "globalResume", "recheck", "reannounce", "reorder", "priority", "files", "trackers", "downloadLimit", "uploadLimit", "path"))
                add(unsupportedCapability("history", "Transmission does not retain a server history after removal"))
                if (labels) addAll(capabilities("category", "torrentDispatchCategoryDiscovery")) else {
                    add(unsupportedCapability("category", "This Transmission RPC version predates labels"))
                    add(unsupportedCapability("torrentDispatchCategoryDiscovery", "This Transmission RPC version cannot apply discovered labels while adding a torrent"))
                }
            }
            ProbeResult.Compatible(version, capabilities, now())
        } catch (error: DownloadRequestException) {
            ProbeResult.Unreachable(error.failure, now())
        }
    }

    override suspend fun targetCategories(): List<String> {
        // Only the labels field is requested, and the labels of every torrent are flattened into
        // one list; a non-object reply gives an empty list.
        val response = rpc("torrent-get", mapOf("fields" to listOf("labels"))).objectOrNull()
            ?: return emptyList()
        return response.objects("torrents").flatMap { it.strings("labels") }.normalizeTorrentCategories()
    }

    override suspend fun refresh(
        scope: SyncScope,
        cursor: SyncCursor?,
    ): SyncBatch {
        val fields = listOf("id", "hashString", "name", "status", "percentDone", "rateDownload", "rateUpload", "totalSize", "leftUntilDone", "addedDate", "doneDate", "eta", "downloadDir", "labels", "queuePosition") +
            if (scope is SyncScope.Item) listOf("files", "fileStats", "trackerStats", "priorities") else emptyList()
        val arguments = buildMap {
            put("fields", fields)
            // Restricts torrent-get to the one remote id; other scopes send no ids and receive
            // every torrent.
            if (scope is SyncScope.Item) put("ids", listOf(scope.ref.remoteId.value))
        }
        // A reply without an arguments object yields an empty batch rather than an error.
        val response = rpc("torrent-get", arguments).objectOrNull() ?: return emptyBatch()
        // Rows without an identifier are dropped. Attention scope keeps only stopped,
        // verify-queued and verifying torrents.
        val entities = response.objects("torrents").mapNotNull { item ->
            snapshotFromTorrent(item)
        }.let { snapshots ->
            if (scope == SyncScope.Attention) snapshots.filter { it.coarseState in setOf("stopped", "check-wait", "check") } else snapshots
        }
        return batch(entities)
    }

    override suspend fun execute(
        action: dev.calvelor.nzb720.core.model.ServiceAction,
        actionId: ActionId,
    ): ActionResult = actionResult(actionId) {
        when (action.type) {
            ActionType.ADD -> add(action)
            // ids() is empty when the action has no target, and Transmission applies a call
            // without ids to all torrents.
            ActionType.PAUSE -> rpc("torrent-stop", action.ids())
            ActionType.RESUME -> rpc("torrent-start", action.ids())
            // The deleteData flag maps onto delete-local-data, so files are removed only when it
            // is set.
            ActionType.DELETE -> rpc("torrent-remove", mapOf("ids" to listOf(targetId(action)), "delete-local-data" to actionFlag(action, "deleteData")))
            ActionType.RECHECK -> rpc("torrent-verify", action.ids())
            ActionType.REANNOUNCE -> rpc("torrent-reannounce", action.ids())
            ActionType.REORDER -> reorder(action)
            ActionType.SET_PRIORITY -> priority(action)
            ActionType.SET_CATEGORY -> labels(action)
            ActionType.EDIT -> edit(action)
            else -> throw IllegalArgumentException("Unsupported Transmission action")
        }
        // The action's result is the target's remote id, or null for untargeted actions.
        action.target?.remoteId?.value
    }

    private fun snapshotFromTorrent(item: JsonValue.Object): EntitySnapshot? {
        // Prefers the info hash as the identity and falls back to the numeric id as text; with
        // neither present the row is skipped.
        val id = item.string("hashString") ?: item.long("id")?.toString() ?: return null
        // Transmission status codes: 0 stopped, 1 verify queued, 2 verifying, 3/4 download queued/downloading, 5/6 seeding
        val status = when (item.long("status")?.toInt()) {
            0 -> "stopped"
            1 -> "check-wait"
            2 -> "check"
            3, 4 -> "downloading"
            5, 6 -> "seeding"
            else -> "unknown"
        }
        return snapshot(
            remoteId = id,
            state = status,
            title = item.string("name") ?: id,
            payload = standardPayload(
                sizeBytes = item.long("totalSize"),
                remainingBytes = item.long("leftUntilDone"),
                progress = item.double("percentDone"),
                downloadRate = item.long("rateDownload"),
                uploadRate = item.long("rateUpload"),
                labels = item.strings("labels"),
                priority = item.long("queuePosition"),
                files = item.objects("files").mapNotNull { it.string("name") },
                trackers = item.objects("trackerStats").mapNotNull { it.string("announce") },
            ),
            sortTime = item.long("addedDate")?.let { Instant.ofEpochSecond(it) },
        )
    }

    private suspend fun add(action: dev.calvelor.nzb720.core.model.ServiceAction) {
        val sourceUrl = actionText(action, "sourceUrl", required = false)
        val bytes = actionBytes(action, "torrentFile", required = false)
        // Exactly one source is required. A URL and a file together fail, and so does neither
        // being supplied.
        require((sourceUrl == null) != (bytes == null)) { "Supply exactly one magnet/URL or torrent file" }
        val arguments = buildMap<String, Any> {
            sourceUrl?.let { put("filename", validateAddUrl(it)) }
            bytes?.let { put("metainfo", bytesBase64(it)) }
            actionText(action, "downloadPath", required = false)?.let { put("download-dir", it) }
            // A single category takes precedence over a labels list. Labels "a, ,b" become ["a",
            // "b"].
            val labels = actionText(action, "category", required = false)?.let(::listOf)
                ?: actionText(action, "labels", required = false)?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }
            labels?.let { put("labels", it) }
            // Only force sends paused=false; otherwise the daemon's own start-paused setting
            // applies.
            if (actionFlag(action, "force")) put("paused", false)
        }
        rpc("torrent-add", arguments)
    }

    private suspend fun reorder(action: dev.calvelor.nzb720.core.model.ServiceAction) {
        // Matching ignores case. A missing or unknown position throws before any RPC.
        val method = when (actionText(action, "position")?.lowercase()) {
            "top" -> "queue-move-top"
            "bottom" -> "queue-move-bottom"
            "up" -> "queue-move-up"
            "down" -> "queue-move-down"
            else -> throw IllegalArgumentException("Transmission accepts top, bottom, up, or down")
        }
        rpc(method, action.ids())
    }

    private suspend fun priority(action: dev.calvelor.nzb720.core.model.ServiceAction) {
        // Clamps any requested value to Transmission's three bandwidth priorities. For example, 5
        // becomes 1, -3 becomes -1, and a missing value becomes 0.
        val requested = actionNumber(action, "priority") ?: 0L
        val priority = when {
            requested > 0 -> 1
            requested < 0 -> -1
            else -> 0
        }
        rpc("torrent-set", mapOf("ids" to listOf(targetId(action)), "bandwidthPriority" to priority))
    }

    private suspend fun labels(action: dev.calvelor.nzb720.core.model.ServiceAction) {
        // The category text is required here; it is split on commas, so a blank value sends an
        // empty list and clears the labels.
        val labels = actionText(action, "category")!!.split(',').map(String::trim).filter(String::isNotBlank)
        rpc("torrent-set", mapOf("ids" to listOf(targetId(action)), "labels" to labels))
    }

    private suspend fun edit(action: dev.calvelor.nzb720.core.model.ServiceAction) {
        val down = actionNumber(action, "downloadLimitBytesPerSecond", required = false)
        val up = actionNumber(action, "uploadLimitBytesPerSecond", required = false)
        val location = actionText(action, "downloadPath", required = false)
        // A location move runs only when no limit is supplied. When limits are present,
        // downloadPath is ignored.
        if (down == null && up == null) {
            requireNotNull(location) { "No supported Transmission edit value supplied" }
            rpc(
                "torrent-set-location",
                mapOf("ids" to listOf(targetId(action)), "location" to location, "move" to true),
            )
            return
        }
        // Without a target the limits apply to the whole session instead of a single torrent
        val arguments = buildMap<String, Any> {
            if (action.target != null) put("ids", listOf(targetId(action)))
            down?.let {
                // Bytes per second are divided by 1024 with integer division. For example,
                // 1,500,000 becomes 1464, and anything below 1024 becomes 0.
                put(if (action.target == null) "speed-limit-down" else "downloadLimit", it / 1024)
                put(if (action.target == null) "speed-limit-down-enabled" else "downloadLimited", true)
            }
            up?.let {
                put(if (action.target == null) "speed-limit-up" else "uploadLimit", it / 1024)
                put(if (action.target == null) "speed-limit-up-enabled" else "uploadLimited", true)
            }
        }
        // A targeted edit changes only that torrent's limits; an untargeted edit changes the
        // session-wide speed limits.
        rpc(if (action.target == null) "session-set" else "torrent-set", arguments)
    }

    private fun dev.calvelor.nzb720.core.model.ServiceAction.ids(): Map<String, Any> =
        target?.let { mapOf("ids" to listOf(it.remoteId.value)) }.orEmpty()

    private suspend fun rpc(
        method: String,
        arguments: Map<String, Any> = emptyMap(),
    ): JsonValue {
        // Every request carries the fixed tag 1, and the reply's tag is not checked.
        val body = jsonObject(mapOf("method" to method, "arguments" to arguments, "tag" to 1))
        // The cached session id is attached when known; the first call goes without it and relies
        // on the 409 path below.
        var response = transport.execute(
            config.binding,
            request(
                method = HttpMethod.POST,
                path = "/transmission/rpc",
                auth = config.credential?.let { DownloadAuthentication.Basic(it) } ?: DownloadAuthentication.None,
                headers = sessionId?.let { mapOf("X-Transmission-Session-Id" to it) }.orEmpty() + ("Content-Type" to "application/json"),
                body = body,
            ),
        )
        // A 409 carries a fresh session id that has to be sent back on the retried request
        if (response is DownloadTransportResult.Success && response.statusCode == 409) {
            val token = response.headers.header("X-Transmission-Session-Id")
            // A 409 without a usable replacement token clears the cache, so the next call starts a
            // fresh negotiation.
            if (token.isNullOrBlank()) {
                sessionId = null
                throw sessionNegotiationFailure("Transmission omitted its replacement session identifier")
            }
            // The token is cached before the retry so that later calls send it straight away.
            sessionId = token
            response = transport.execute(
                config.binding,
                request(
                    method = HttpMethod.POST,
                    path = "/transmission/rpc",
                    auth = config.credential?.let { DownloadAuthentication.Basic(it) } ?: DownloadAuthentication.None,
                    headers = mapOf("X-Transmission-Session-Id" to token, "Content-Type" to "application/json"),
                    body = body,
                ),
            )
            // Only one retry is made. A second 409 clears the cache and fails instead of looping.
            if (response is DownloadTransportResult.Success && response.statusCode == 409) {
                sessionId = null
                throw sessionNegotiationFailure("Transmission rejected its replacement session identifier")
            }
        }
        // Transport-level failures are rethrown with their own failure details.
        val success = when (response) {
            is DownloadTransportResult.Failure -> throw DownloadRequestException(response.failure)
            is DownloadTransportResult.Success -> response
        }
        // Any non-2xx status, such as 401 for bad credentials, becomes an HTTP failure built from
        // the status and headers.
        if (success.statusCode !in 200..299) {
            throw DownloadRequestException(httpFailure(success.statusCode, success.headers))
        }
        // Both unparseable text and a root that is not an object end as the same PARSE failure.
        val root = try {
            JsonParser(String(success.body, Charsets.UTF_8)).parse().objectOrNull()
        } catch (error: JsonParseException) {
            null
        } ?: throw DownloadRequestException(
            ServiceFailure(FailureKind.PARSE, "Transmission returned malformed RPC JSON"),
        )
        // Transmission reports command errors inside a 200 reply, so any result other than
        // "success" is raised as a server failure.
        if (root.string("result") != "success") {
            throw DownloadRequestException(
                ServiceFailure(FailureKind.SERVER, "Transmission rejected the RPC command"),
            )
        }
        // A reply without arguments returns JsonValue.Null, which callers turn into empty results
        // through objectOrNull.
        return root.field("arguments") ?: JsonValue.Null
    }

    /**
     * Session-negotiation problems are classed as server failures, not transport failures.
     */
    private fun sessionNegotiationFailure(message: String): DownloadRequestException =
        DownloadRequestException(ServiceFailure(FailureKind.SERVER, message))
}
