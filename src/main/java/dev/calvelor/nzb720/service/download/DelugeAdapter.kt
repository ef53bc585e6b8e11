/*
 * Drives a Deluge web UI through JSON-RPC calls posted to /json. Each probe, refresh and execute
 * first runs ensureConnected, which logs in and attaches the web UI to a daemon, then keeps that
 * success in the connected flag until onSessionInvalidated clears it. Every call goes through rpc,
 * which numbers the request, picks password or session-cookie authentication, and turns a
 * malformed or error response into a DownloadRequestException. Torrent status maps become
 * EntitySnapshot values through snapshotFromTorrent, while actions are mapped onto core.* RPC
 * methods.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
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

class DelugeAdapter(
    config: DownloadClientConfig,
    transport: DownloadTransport,
    private val options: DelugeOptions = DelugeOptions(),
) : DownloadServiceAdapter(config, transport) {
    /**
     * Set only after login succeeds and web.connected reports true, and reset by
     * onSessionInvalidated, so the next call logs in and connects again.
     */
    @Volatile private var connected = false
    /**
     * Incremented once per rpc call, so the first request carries id 1 and each later request the
     * next number.
     */
    private var requestId = 1L

    override suspend fun probe(context: RequestContext): ProbeResult {
        // A non-null result from assertProbeContext ends the probe at once.
        assertProbeContext(context)?.let { return it }
        return try {
            ensureConnected()
            val hostResult = rpc("web.get_hosts")
            val hosts = hostResult.arrayOrNull()?.values.orEmpty()
            // A configured daemonId wins; otherwise the first value of the first host entry is
            // used, and with no hosts the version check is skipped.
            val daemonId = options.daemonId ?: hosts.firstOrNull()?.arrayOrNull()?.values?.firstOrNull()?.let {
                it.stringOrNull()
            }
            val host = daemonId?.let { rpc("web.get_host_status", listOf(it)) }
            // The version is the third element of the host status array; a missing status or
            // element gives "unknown".
            val version = host?.arrayOrNull()?.values?.getOrNull(2)?.stringOrNull() ?: "unknown"
            ProbeResult.Compatible(version, capabilities(
                "queue", "status", "addUrl", "addFile", "pause", "resume", "delete",
                "deleteData", "globalPause", "globalResume", "recheck", "reannounce", "reorder",
                "priority", "files", "trackers", "downloadLimit", "uploadLimit", "path",
            ) + unsupportedCapability("history", "Deluge does not retain a server history after removal")
                + unsupportedCapability("labels", "Labels require Deluge's optional Label plugin and are capability-probed during integration"), now())
        } catch (error: DownloadRequestException) {
            // Only DownloadRequestException becomes Unreachable; any other exception propagates to
            // the caller.
            ProbeResult.Unreachable(error.failure, now())
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        ensureConnected()
        val snapshots = when (scope) {
            is SyncScope.Item -> listOfNotNull(torrent(scope.ref.remoteId.value))
            // The match is a case-insensitive substring test, so states such as "Paused" or
            // "Error" are kept and "Downloading" is dropped.
            SyncScope.Attention -> torrents().filter {
                it.coarseState.contains("Error", ignoreCase = true) || it.coarseState.contains("Paused", ignoreCase = true)
            }
            else -> torrents()
        }
        return batch(snapshots)
    }

    /**
     * The block's value is the target's remote id, or null for global or add actions, and it is
     * handed to actionResult.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId) = actionResult(actionId) {
        ensureConnected()
        val id = action.target?.remoteId?.value
        when (action.type) {
            ActionType.ADD -> add(action)
            // With no target, PAUSE and RESUME act on every torrent in the daemon.
            ActionType.PAUSE -> if (id == null) rpc("core.pause_all") else rpc("core.pause_torrent", listOf(id))
            ActionType.RESUME -> if (id == null) rpc("core.resume_all") else rpc("core.resume_torrent", listOf(id))
            ActionType.DELETE -> rpc("core.remove_torrent", listOf(targetId(action), actionFlag(action, "deleteData")))
            // These core methods take a list of ids, hence the nested list around the single
            // target.
            ActionType.RECHECK -> rpc("core.force_recheck", listOf(listOf(targetId(action))))
            ActionType.REANNOUNCE -> rpc("core.force_reannounce", listOf(listOf(targetId(action))))
            ActionType.REORDER -> reorder(action)
            ActionType.SET_PRIORITY -> priority(action)
            ActionType.EDIT -> edit(action)
            else -> throw IllegalArgumentException("Unsupported Deluge action")
        }
        id
    }

    private suspend fun torrents(): List<EntitySnapshot> {
        // The empty filter map selects all torrents, and the short field list omits files and
        // trackers.
        val result = rpc("core.get_torrents_status", listOf(emptyMap<String, JsonValue>(), torrentFields(false)))
        val objectValue = result.objectOrNull() ?: return emptyList()
        // Entries whose value is not an object are dropped.
        return objectValue.fields.mapNotNull { (id, value) -> value.objectOrNull()?.let { snapshotFromTorrent(id, it) } }
    }

    private suspend fun torrent(remoteId: String): EntitySnapshot? {
        val result = rpc("core.get_torrent_status", listOf(remoteId, torrentFields(true)))
        return result.objectOrNull()?.let { snapshotFromTorrent(remoteId, it) }
    }

    private fun torrentFields(detail: Boolean): List<String> = buildList {
        addAll(listOf(
            "name", "state", "progress", "total_size", "total_done", "download_payload_rate", "upload_payload_rate",
            "time_added", "label", "queue", "save_path",
        ))
        // Files and trackers are requested only for a single torrent, so list snapshots carry
        // neither.
        if (detail) addAll(listOf("files", "trackers"))
    }

    private fun snapshotFromTorrent(id: String, torrent: JsonValue.Object): EntitySnapshot {
        return snapshot(
            id, torrent.string("state") ?: "unknown", torrent.string("name") ?: id,
            standardPayload(
                torrent.long("total_size"),
                torrent.long("total_size")?.minus(torrent.long("total_done") ?: 0),
                // Deluge reports progress as a percentage.
                torrent.double("progress")?.div(100),
                torrent.long("download_payload_rate"), torrent.long("upload_payload_rate"),
                torrent.string("label"), priority = torrent.long("queue"),
                files = torrent.objects("files").mapNotNull { it.string("path") },
                trackers = torrent.objects("trackers").mapNotNull { it.string("url") },
            ),
            sortTime = torrent.long("time_added")?.let(Instant::ofEpochSecond),
        )
    }

    private suspend fun add(action: ServiceAction) {
        val url = actionText(action, "sourceUrl", false)
        val torrent = actionBytes(action, "torrentFile", false)
        // The inequality holds only when exactly one of the two is non-null, so both or neither
        // fails.
        require((url == null) != (torrent == null)) {
            "Supply exactly one magnet/URL or torrent file"
        }
        // Speed limits are sent to Deluge in KiB/s.
        val settings = buildMap<String, Any> {
            actionText(action, "downloadPath", false)?.let { put("download_location", it) }
            // For example, 2,097,152 bytes per second becomes 2048.0.
            actionNumber(action, "downloadLimitBytesPerSecond", false)?.let { put("max_download_speed", it.toDouble() / 1_024) }
            actionNumber(action, "uploadLimitBytesPerSecond", false)?.let { put("max_upload_speed", it.toDouble() / 1_024) }
            actionText(action, "labels", false)?.let { put("label", it) }
        }
        // Any URL, not only a magnet link, goes to add_torrent_magnet after validateAddUrl; a file
        // is sent base64-encoded under its name or "upload.torrent".
        if (url != null) rpc("core.add_torrent_magnet", listOf(validateAddUrl(url), settings))
        else rpc("core.add_torrent_file", listOf(actionText(action, "name", false) ?: "upload.torrent", bytesBase64(torrent!!), settings))
    }

    private suspend fun reorder(action: ServiceAction) {
        val method = when (actionText(action, "position")?.lowercase()) {
            "top" -> "core.queue_top"
            "bottom" -> "core.queue_bottom"
            "up" -> "core.queue_up"
            "down" -> "core.queue_down"
            else -> throw IllegalArgumentException("Deluge accepts top, bottom, up, or down")
        }
        // Each queue method takes a list of ids.
        rpc(method, listOf(listOf(targetId(action))))
    }

    private suspend fun priority(action: ServiceAction) {
        // A missing priority counts as 0 and so fails; for example, 5 maps to queue_top and -2 to
        // queue_bottom.
        val value = actionNumber(action, "priority") ?: 0
        val method = when { value > 0 -> "core.queue_top"; value < 0 -> "core.queue_bottom"
            else -> throw IllegalArgumentException("Deluge has no normal numeric queue priority") }
        rpc(method, listOf(listOf(targetId(action))))
    }

    private suspend fun edit(action: ServiceAction) {
        val download = actionNumber(action, "downloadLimitBytesPerSecond", false)
        val upload = actionNumber(action, "uploadLimitBytesPerSecond", false)
        val location = actionText(action, "downloadPath", false)
        // Limits without a target change the global configuration.
        if ((download != null || upload != null) && action.target == null) {
            rpc("core.set_config", listOf(buildMap {
                download?.let { put("max_download_speed", it.toDouble() / 1_024) }
                upload?.let { put("max_upload_speed", it.toDouble() / 1_024) }
            }))
            return
        }
        // With a target, limits go to that torrent's options; when any limit is given,
        // downloadPath is ignored.
        if (download != null || upload != null) {
            rpc("core.set_torrent_options", listOf(listOf(targetId(action)), buildMap {
            download?.let { put("max_download_speed", it.toDouble() / 1_024) }
            upload?.let { put("max_upload_speed", it.toDouble() / 1_024) }
        }))
            return
        }
        // A move is done only when no limit was supplied.
        location ?: throw IllegalArgumentException("No supported Deluge edit value supplied")
        rpc("core.move_storage", listOf(targetId(action), location))
    }

    private suspend fun ensureConnected() {
        if (connected) return
        // The password itself is supplied through the request authentication.
        val login = rpc("auth.login", listOf(null), login = true)
        if (login.booleanOrNull() != true) throw DownloadRequestException(ServiceFailure(FailureKind.AUTHENTICATION,
            "Deluge rejected the configured password"))
        // If the web UI is already attached to a daemon, no host lookup or connect is needed.
        val currentlyConnected = rpc("web.connected").booleanOrNull() == true
        if (currentlyConnected) {
            connected = true
            return
        }
        val hosts = rpc("web.get_hosts").arrayOrNull()?.values.orEmpty()
        // This is the same daemon choice as in probe, but an empty host list is an error here.
        val daemon = options.daemonId ?: hosts.firstOrNull()?.arrayOrNull()?.values?.firstOrNull()?.stringOrNull()
        ?: throw DownloadRequestException(ServiceFailure(FailureKind.NOT_FOUND, "Deluge WebUI has no configured daemon"))
        rpc("web.connect", listOf(daemon))
        // The connection is checked again because web.connect's own result is not inspected.
        if (rpc("web.connected").booleanOrNull() != true) {
            throw DownloadRequestException(ServiceFailure(FailureKind.AUTHORIZATION, "Deluge WebUI could not connect to its daemon"))
        }
        connected = true
    }

    /**
     * The next call through ensureConnected will log in and connect again.
     */
    override fun onSessionInvalidated() { connected = false }

    private suspend fun rpc(method: String, params: List<Any?> = emptyList(), login: Boolean = false): JsonValue {
        val id = requestId++
        val authentication = if (login) requireCredential { DownloadAuthentication.JsonRpcPassword(it, 0) } else
            requireCredential { DownloadAuthentication.SessionCookie(it, "deluge") }
        val response = json(request(HttpMethod.POST, "/json", authentication,
            mapOf("Content-Type" to "application/json"),
            jsonObject(mapOf("method" to method, "params" to params, "id" to id))))
        val data = response.objectOrNull() ?: throw DownloadRequestException(ServiceFailure(FailureKind.PARSE,
            "Deluge returned a non-object RPC response"))
        // A present, non-null error field fails the call, while a JSON null error means success.
        data.field("error")?.takeIf { it !is JsonValue.Null }?.let { throw DownloadRequestException(ServiceFailure(FailureKind.SERVER,
            "Deluge rejected the RPC command")) }
        // A missing result becomes Null, so callers' objectOrNull and booleanOrNull checks yield
        // null or false rather than throwing.
        return data.field("result") ?: JsonValue.Null
    }

}
