/*
 * Connects the download-service contract to a qBittorrent Web API server: it probes compatibility,
 * refreshes torrent snapshots, runs queue and edit actions, and lists categories. Every public
 * entry calls ensureSession first. That method logs in once with form credentials and sets a
 * volatile flag, and onSessionInvalidated clears the flag so the next call logs in again. All
 * later requests go through sessionRequest, which sends the session-cookie credential. Torrent
 * JSON becomes EntitySnapshot values through torrentSnapshot, and changes are POSTed as form or
 * multipart bodies to paths under /api/v2.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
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
import java.util.Locale

internal class QbittorrentAdapter(
    config: DownloadClientConfig,
    transport: DownloadTransport,
) : DownloadServiceAdapter(config, transport), TorrentCategoryProvider {
    /**
     * Set only after a successful login and cleared by onSessionInvalidated. Volatile so that
     * coroutines on different threads see the latest value.
     */
    @Volatile
    private var sessionEstablished = false

    /**
     * A non-null result from assertProbeContext ends the probe at once. A failed login also throws
     * DownloadRequestException, with kind AUTHENTICATION, so bad credentials are reported as
     * Unreachable carrying that failure rather than escaping.
     */
    override suspend fun probe(context: RequestContext): ProbeResult {
        assertProbeContext(context)?.let { return it }
        return try {
            ensureSession()
            val version = text(sessionRequest(HttpMethod.GET, "/api/v2/app/version"))
            val supported = buildSet {
                addAll(
                    capabilities(
                        "queue", "status", "addUrl", "addFile", "pause", "resume", "delete", "deleteData",
                        "globalPause", "globalResume", "recheck", "reannounce", "reorder", "category", "setLabels",
                        "priority", "files", "trackers", "downloadLimit", "uploadLimit", "path",
                        "torrentDispatchCategoryDiscovery",
                    ),
                )
                // History is listed as unsupported with a reason, not just left out, so callers
                // can show why it is unavailable.
                add(unsupportedCapability("history", "qBittorrent does not retain a server history after removal"))
            }
            ProbeResult.Compatible(version, supported, now())
        } catch (error: DownloadRequestException) {
            ProbeResult.Unreachable(error.failure, now())
        }
    }

    /**
     * Unlike probe, this lets login and request failures propagate to the caller.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        ensureSession()
        return when (scope) {
            is SyncScope.Item -> batch(listOfNotNull(torrent(scope.ref.remoteId.value, detailed = true)))
            // Matching is by substring on the lowercased state. For example, "stalledDL" becomes
            // "stalleddl", which contains "stalled" and is kept.
            SyncScope.Attention -> batch(
                torrents().filter { item ->
                    val state = item.coarseState.lowercase(Locale.ROOT)
                    "error" in state || "stalled" in state
                },
            )
            else -> batch(torrents())
        }
    }

    /**
     * The target hash is read before dispatch and becomes the block's value for actionResult. It
     * is null for untargeted actions such as a global pause.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = actionResult(actionId) {
        ensureSession()
        val hashes = action.target?.remoteId?.value
        when (action.type) {
            ActionType.ADD -> add(action)
            ActionType.PAUSE -> endpoint("pause", hashes(action))
            ActionType.RESUME -> endpoint("resume", hashes(action))
            // Delete and set-category use targetId instead of the "all" fallback that hashes()
            // gives, so they are not sent to every torrent by default.
            ActionType.DELETE -> endpoint("delete", mapOf(
                "hashes" to targetId(action),
                "deleteFiles" to actionFlag(action, "deleteData").toString(),
            ))
            ActionType.RECHECK -> endpoint("recheck", hashes(action))
            ActionType.REANNOUNCE -> endpoint("reannounce", hashes(action))
            ActionType.REORDER -> reorder(action)
            ActionType.SET_CATEGORY -> endpoint("setCategory", mapOf(
                "hashes" to targetId(action),
                "category" to actionText(action, "category")!!,
            ))
            ActionType.SET_PRIORITY -> priority(action)
            ActionType.EDIT -> edit(action)
            else -> throw IllegalArgumentException("Unsupported qBittorrent action")
        }
        hashes
    }

    override suspend fun targetCategories(): List<String> {
        ensureSession()
        // The categories response is an object keyed by category name. Any other shape yields an
        // empty list.
        val categories = json(sessionRequest(HttpMethod.GET, "/api/v2/torrents/categories")).objectOrNull()
            ?: return emptyList()
        return categories.fields.keys.normalizeTorrentCategories()
    }

    /**
     * A response that is not an array yields an empty list. Entries that are not objects, or that
     * lack a hash, are dropped.
     */
    private suspend fun torrents(): List<EntitySnapshot> =
        json(sessionRequest(HttpMethod.GET, "/api/v2/torrents/info?filter=all"))
            .arrayOrNull()
            ?.values
            .orEmpty()
            .mapNotNull { item -> item.objectOrNull()?.let(::torrentSnapshot) }

    /**
     * The hash is URL-encoded into each query. The detailed form makes two more requests, for file
     * names and tracker URLs.
     */
    private suspend fun torrent(hash: String, detailed: Boolean): EntitySnapshot? {
        val item = json(sessionRequest(HttpMethod.GET, "/api/v2/torrents/info?hashes=${url(hash)}")).arrayOrNull()
            ?.values
            ?.firstOrNull()
            ?.objectOrNull()
            ?: return null
        if (!detailed) return torrentSnapshot(item)
        val files = json(sessionRequest(HttpMethod.GET, "/api/v2/torrents/files?hash=${url(hash)}")).arrayOrNull()
            ?.values
            .orEmpty()
            .mapNotNull { file -> file.objectOrNull()?.string("name") }
        val trackers = json(sessionRequest(HttpMethod.GET, "/api/v2/torrents/trackers?hash=${url(hash)}"))
            .arrayOrNull()
            ?.values
            .orEmpty()
            .mapNotNull { tracker -> tracker.objectOrNull()?.string("url") }
        return torrentSnapshot(item, files, trackers)
    }

    private fun torrentSnapshot(
        value: JsonValue.Object,
        files: List<String> = emptyList(),
        trackers: List<String> = emptyList(),
    ): EntitySnapshot? {
        // A torrent without a hash cannot be addressed, so it produces no snapshot.
        val hash = value.string("hash") ?: return null
        // Tags arrive as one comma-separated string. For example, "a, ,b" becomes ["a", "b"] after
        // trimming and dropping blanks.
        val tags = value.string("tags")?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() }.orEmpty()
        // Missing fields fall back: state to "unknown", name to the hash, and size to total_size.
        // added_on is read as epoch seconds.
        return snapshot(
            hash,
            value.string("state") ?: "unknown",
            value.string("name") ?: hash,
            standardPayload(
                value.long("size") ?: value.long("total_size"),
                value.long("amount_left"),
                value.double("progress"),
                value.long("dlspeed"),
                value.long("upspeed"),
                category = value.string("category"),
                labels = tags,
                priority = value.long("priority"),
                files = files,
                trackers = trackers,
            ),
            sortTime = value.long("added_on")?.let(Instant::ofEpochSecond),
        )
    }

    private suspend fun add(action: ServiceAction) {
        val source = actionText(action, "sourceUrl", false)
        val file = actionBytes(action, "torrentFile", false)
        // The inequality of the two presence checks is an exclusive or. Supplying both a URL and a
        // file, or neither, fails with IllegalArgumentException.
        require((source != null) != (file != null)) { "Supply exactly one magnet/URL or torrent file" }
        val parts = buildList {
            // The URL passes through validateAddUrl before it is encoded as the "urls" part.
            source?.let { add(MultipartPart("urls", validateAddUrl(it).toByteArray())) }
            file?.let {
                val name = actionText(action, "name", false) ?: "upload.torrent"
                add(MultipartPart("torrents", it, name, "application/x-bittorrent"))
            }
            actionText(action, "category", false)?.let { add(MultipartPart("category", it.toByteArray())) }
            // The "labels" text is sent as qBittorrent's "tags" field.
            actionText(action, "labels", false)?.let { add(MultipartPart("tags", it.toByteArray())) }
            actionNumber(action, "downloadLimitBytesPerSecond", false)?.let {
                add(MultipartPart("downloadLimit", it.toString().toByteArray()))
            }
            actionNumber(action, "uploadLimitBytesPerSecond", false)?.let {
                add(MultipartPart("uploadLimit", it.toString().toByteArray()))
            }
        }
        // The pair's first value is the Content-Type header and its second is the encoded body.
        val multipart = multipart(parts)
        call(sessionRequest(
            HttpMethod.POST,
            "/api/v2/torrents/add",
            mapOf("Content-Type" to multipart.first),
            multipart.second,
        ))
    }

    private suspend fun reorder(action: ServiceAction) {
        // The four positions map to the server's relative queue moves. Any other value, including
        // a missing one, is rejected.
        val endpoint = when (actionText(action, "position")?.lowercase(Locale.ROOT)) {
            "top" -> "topPrio"
            "bottom" -> "bottomPrio"
            "up" -> "increasePrio"
            "down" -> "decreasePrio"
            else -> throw IllegalArgumentException("qBittorrent accepts top, bottom, up, or down")
        }
        endpoint(endpoint, hashes(action))
    }

    private suspend fun priority(action: ServiceAction) {
        // Only the extremes can be expressed. A missing value counts as 0 and goes to the bottom,
        // 7 or more goes to the top, and values from 1 to 6 are rejected.
        val priority = actionNumber(action, "priority") ?: 0L
        val endpoint = when {
            priority >= 7 -> "topPrio"
            priority <= 0 -> "bottomPrio"
            else -> throw IllegalArgumentException("qBittorrent only exposes relative queue priorities")
        }
        endpoint(endpoint, hashes(action))
    }

    private suspend fun edit(action: ServiceAction) {
        val download = actionNumber(action, "downloadLimitBytesPerSecond", false)
        val upload = actionNumber(action, "uploadLimitBytesPerSecond", false)
        val labels = actionText(action, "labels", false)
        val path = actionText(action, "downloadPath", false)
        // The order of checks matters. If either rate limit is present, labels and path are
        // ignored. Otherwise labels win over path, so only one of them is applied per call.
        if (download == null && upload == null) {
            if (labels != null) {
                endpoint("setTags", mapOf("hashes" to targetId(action), "tags" to labels))
                return
            }
            if (path == null) {
                throw IllegalArgumentException("No supported qBittorrent edit value supplied")
            }
            // moveTorrents is "true", so existing data is moved to the new location.
            endpoint("setLocation", mapOf(
                "hashes" to targetId(action),
                "location" to path,
                "moveTorrents" to "true",
            ))
            return
        }
        // Without a target, the limits apply to the global transfer settings.
        if (action.target == null) {
            download?.let {
                // With absolute set, the path becomes "/api/v2/transfer/setDownloadLimit"; the
                // leading slash is needed because that prefix has no trailing slash.
                endpoint("/transfer/setDownloadLimit", mapOf("limit" to it.toString()), absolute = true)
            }
            upload?.let {
                endpoint("/transfer/setUploadLimit", mapOf("limit" to it.toString()), absolute = true)
            }
            return
        }
        download?.let {
            endpoint("setDownloadLimit", mapOf("hashes" to targetId(action), "limit" to it.toString()))
        }
        upload?.let {
            endpoint("setUploadLimit", mapOf("hashes" to targetId(action), "limit" to it.toString()))
        }
    }

    private suspend fun endpoint(endpoint: String, fields: Map<String, String>, absolute: Boolean = false) {
        // For example, "pause" becomes "/api/v2/torrents/pause".
        val path = (if (absolute) "/api/v2" else "/api/v2/torrents/") + endpoint
        call(sessionRequest(
            HttpMethod.POST,
            path,
            mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            form(fields),
        ))
    }

    /**
     * Without a target, the server is sent "all", so pause, resume, recheck, reannounce and
     * reorder act on every torrent.
     */
    private fun hashes(action: ServiceAction) = mapOf("hashes" to (action.target?.remoteId?.value ?: "all"))

    private suspend fun ensureSession() {
        if (sessionEstablished) return
        // Login uses plain request with form credentials, because no session cookie exists yet.
        val response = text(request(
            HttpMethod.POST,
            "/api/v2/auth/login",
            requireCredential(DownloadAuthentication::FormCredentials),
            mapOf("Content-Type" to "application/x-www-form-urlencoded"),
        ))
        // Any body other than "Ok." (case ignored) counts as rejected credentials, and the flag
        // stays false, so the next call tries again.
        if (!response.equals("Ok.", ignoreCase = true)) {
            throw DownloadRequestException(
                ServiceFailure(FailureKind.AUTHENTICATION, "qBittorrent rejected the configured credentials"),
            )
        }
        sessionEstablished = true
    }

    override fun onSessionInvalidated() {
        sessionEstablished = false
    }

    /**
     * Every call after login goes through here, so each one carries the session-cookie credential.
     */
    private fun sessionRequest(
        method: HttpMethod,
        path: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ) = request(
        method,
        path,
        requireCredential { DownloadAuthentication.SessionCookie(it, "qbittorrent") },
        headers,
        body,
    )
}
