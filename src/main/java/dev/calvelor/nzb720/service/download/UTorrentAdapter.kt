/*
 * Adapts a download client that speaks the classic WebUI protocol to the shared download adapter
 * contract. Every WebUI call except the token fetch is built by guiRequest. It first gets a token
 * from ensureToken, which fetches it from the token page with Basic credentials and caches it in
 * the volatile field. It then builds a /gui/ query path and attaches the token as a session query.
 * probe and refresh read the torrent list, and each row array becomes a snapshot by fixed column
 * index with its state decoded from the companion bit flags. execute maps each action type onto a
 * WebUI action name, and onSessionInvalidated clears the cached token so the next request fetches
 * a fresh one.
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

class UTorrentAdapter(config: DownloadClientConfig, transport: DownloadTransport) : DownloadServiceAdapter(config, transport) {
    @Volatile
    private var token: String? = null

    override suspend fun probe(context: RequestContext): ProbeResult {
        // A non-null result from the context check is returned as is, before any network call.
        assertProbeContext(context)?.let { return it }
        return try {
            val root = list()
            // Falls back to a fixed label when the list reply has no "build" string.
            val version = root.objectOrNull()?.field("build")?.stringOrNull() ?: "Classic WebUI"
            val capabilities = capabilities(
                "queue", "status", "addUrl", "addFile", "pause", "resume",
                "delete", "deleteData", "recheck", "reannounce", "reorder", "category", "priority", "files",
                "downloadLimit", "uploadLimit",
            ) + unsupportedCapability("history", "µTorrent Classic does not retain a server history after removal") +
                unsupportedCapability("trackers", "The Classic WebUI does not expose tracker details") +
                unsupportedCapability("path", "The Classic WebUI does not expose per-torrent move paths")
            ProbeResult.Compatible(version, capabilities, now())
        } catch (error: DownloadRequestException) {
            ProbeResult.Unreachable(error.failure, now())
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        // A reply that is not a JSON object yields an empty batch instead of an error.
        val root = list().objectOrNull() ?: return emptyBatch()
        // Rows that are not arrays or lack a hash string are dropped by mapNotNull.
        val snapshots = root.field("torrents")?.arrayOrNull()?.values
            ?.mapNotNull(::snapshotFromArray)
            .orEmpty()
        // Item scope keeps only the matching hash and makes one extra getfiles request to add file
        // names; Attention keeps only rows decoded as "error".
        val torrents = when (scope) {
            is SyncScope.Item -> snapshots.filter { it.ref.remoteId == scope.ref.remoteId }.map { snapshot ->
                snapshot.copy(
                    payload = snapshot.payload + standardPayload(
                        files = files(snapshot.ref.remoteId.value),
                    ),
                )
            }
            SyncScope.Attention -> snapshots.filter { it.coarseState == "error" }
            else -> snapshots
        }
        return batch(torrents)
    }

    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = actionResult(actionId) {
        // Captured before dispatch and returned at the end as the action's result, so ADD, which
        // has no target, returns null.
        val id = action.target?.remoteId?.value
        when (action.type) {
            ActionType.ADD -> add(action)
            ActionType.PAUSE -> gui("pause", targetId(action))
            ActionType.RESUME -> gui("start", targetId(action))
            // The deleteData flag picks the variant that also removes downloaded data.
            ActionType.DELETE -> gui(if (actionFlag(action, "deleteData")) "removedata" else "remove", targetId(action))
            ActionType.RECHECK -> gui("recheck", targetId(action))
            ActionType.REANNOUNCE -> gui("reannounce", targetId(action))
            ActionType.REORDER -> reorder(action)
            // A missing category fails on !! before any request is sent.
            ActionType.SET_CATEGORY -> gui("setlabel", targetId(action), mapOf("s" to actionText(action, "category")!!))
            // The WebUI sets priority per file, so each file of the torrent takes it by its index.
            ActionType.SET_PRIORITY -> actionNumber(action, "priority").toString().let { priority ->
                files(targetId(action)).indices.forEach { file -> gui("setprio", targetId(action), mapOf("p" to priority, "f" to file.toString())) }
            }
            ActionType.EDIT -> setLimit(action)
            else -> throw IllegalArgumentException("Unsupported µTorrent Classic action")
        }
        id
    }

    private fun snapshotFromArray(value: JsonValue): EntitySnapshot? {
        val values = value.arrayOrNull()?.values ?: return null
        val hash = values.getOrNull(0)?.stringOrNull() ?: return null
        // A missing status code becomes 0, which matches no flag and maps to "stopped".
        val code = values.getOrNull(1)?.longOrNull()?.toInt() ?: 0
        // Order sets precedence: code 33 (STARTED plus PAUSED) maps to "paused", 80 (ERROR plus
        // QUEUED) maps to "error", and 1 alone maps to "downloading".
        val state = when {
            code and ERROR != 0 -> "error"
            code and PAUSED != 0 -> "paused"
            code and STARTED != 0 -> "downloading"
            code and QUEUED != 0 -> "queued"
            else -> "stopped"
        }
        return snapshot(
            remoteId = hash,
            state = state,
            title = values.getOrNull(2)?.stringOrNull() ?: hash,
            payload = standardPayload(
                sizeBytes = values.getOrNull(3)?.longOrNull(),
                progress = values.getOrNull(4)?.doubleOrNull()?.div(1000.0),
                uploadRate = values.getOrNull(8)?.longOrNull(),
                downloadRate = values.getOrNull(9)?.longOrNull(),
                priority = values.getOrNull(17)?.longOrNull(),
                category = values.getOrNull(11)?.stringOrNull(),
            ),
        )
    }

    /**
     * Reads element 1 of the "files" array and takes the first string of each entry; any missing
     * step gives an empty list.
     */
    private suspend fun files(hash: String) = json(guiRequest(action = "getfiles", hash = hash))
        .objectOrNull()?.field("files")?.arrayOrNull()?.values?.getOrNull(1)?.arrayOrNull()?.values.orEmpty()
        .mapNotNull { it.arrayOrNull()?.values?.firstOrNull()?.stringOrNull() }

    private suspend fun add(action: ServiceAction) {
        val url = actionText(action, "sourceUrl", false)
        val file = actionBytes(action, "torrentFile", false)
        // Exactly one source: both or neither fails the require.
        require((url == null) != (file == null)) { "Supply exactly one magnet/URL or torrent file" }
        if (url != null) {
            // "s" appears in both maps, and guiRequest drops postFields keys from the query, so
            // the URL travels only in the form body.
            call(guiRequest(action = "add-url", fields = mapOf("s" to validateAddUrl(url)), method = HttpMethod.POST, postFields = mapOf("s" to validateAddUrl(url))))
        } else {
            // The pair's first element is used as the Content-Type header and its second as the
            // body.
            val multipart = multipart(listOf(MultipartPart("torrent_file", file!!, actionText(action, "name", false) ?: "upload.torrent", "application/x-bittorrent")))
            call(guiRequest(action = "add-file", method = HttpMethod.POST, headers = mapOf("Content-Type" to multipart.first), body = multipart.second))
        }
    }

    private suspend fun reorder(action: ServiceAction) {
        // The position is matched case-insensitively; null or any other word throws before a
        // request is made.
        gui(
            when (actionText(action, "position")?.lowercase()) {
                "top" -> "queuetop"
                "bottom" -> "queuebottom"
                "up" -> "queueup"
                "down" -> "queuedown"
                else -> throw IllegalArgumentException("µTorrent accepts top, bottom, up, or down")
            },
            targetId(action),
        )
    }

    private suspend fun setLimit(action: ServiceAction) {
        val download = actionNumber(action, "downloadLimitBytesPerSecond", false)
        val upload = actionNumber(action, "uploadLimitBytesPerSecond", false)
        // These limits are client-wide settings, not per torrent, and at least one must be given.
        require(download != null || upload != null) { "µTorrent exposes global speed limits only" }
        // The byte rate is divided by 1024 before it is sent as the setting value.
        download?.let { gui("setsetting", fields = mapOf("s" to "max_dl_rate", "v" to (it / 1024).toString())) }
        upload?.let { gui("setsetting", fields = mapOf("s" to "max_ul_rate", "v" to (it / 1024).toString())) }
    }

    /**
     * Carries no action, only list=1, and returns the parsed JSON reply.
     */
    private suspend fun list() = json(guiRequest(fields = mapOf("list" to "1")))
    /**
     * Sends the request and ignores the reply body.
     */
    private suspend fun gui(action: String, hash: String? = null, fields: Map<String, String> = emptyMap()) {
        call(guiRequest(action = action, hash = hash, fields = fields))
    }

    private suspend fun guiRequest(
        action: String? = null,
        hash: String? = null,
        fields: Map<String, String> = emptyMap(),
        method: HttpMethod = HttpMethod.GET,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        postFields: Map<String, String>? = null,
    ): DownloadTransportRequest {
        // Every WebUI request carries the token; the transport adds it to the query, since the URL
        // policy refuses a token in the path that an adapter builds.
        val token = ensureToken()
        // Insertion order keeps action, then hash, then fields, for example
        // "action=pause&hash=ABC".
        val query = linkedMapOf<String, String>()
        action?.let { query["action"] = it }
        hash?.let { query["hash"] = it }
        // Fields sent in the form body are left out of the query string.
        query.putAll(fields - (postFields?.keys ?: emptySet()))
        // Keys and values are URL-encoded one by one.
        val path = "/gui/?" + query.entries.joinToString("&") { "${url(it.key)}=${url(it.value)}" }
        return request(
            method,
            path,
            requireCredential { DownloadAuthentication.Basic(it) },
            headers = if (postFields == null) headers else headers + ("Content-Type" to "application/x-www-form-urlencoded"),
            body = postFields?.let { form(it) } ?: body,
        ).copy(sessionQuery = "token" to token)
    }

    /**
     * The token is cached after the first fetch and cleared when a request is refused, so the next
     * call fetches a new one. Concurrent first calls may each fetch a token, and the last write wins.
     */
    private suspend fun ensureToken(): String {
        token?.let { return it }
        val page = text(request(HttpMethod.GET, "/gui/token.html", requireCredential { DownloadAuthentication.Basic(it) }))
        // Takes the text of the first div whose id is token, trimmed; a missing or blank match is
        // reported as an authentication failure.
        val value = Regex("<div[^>]+id=[\"']token[\"'][^>]*>([^<]+)</div>", RegexOption.IGNORE_CASE).find(page)
            ?.groupValues?.get(1)?.trim()?.takeIf(String::isNotBlank)
            ?: throw DownloadRequestException(ServiceFailure(FailureKind.AUTHENTICATION, "µTorrent did not issue a WebUI token"))
        token = value
        return value
    }

    /**
     * Clearing the cache makes the next guiRequest fetch a new token.
     */
    override fun onSessionInvalidated() { token = null }

    /**
     * Single-bit masks tested against a row's status integer in snapshotFromArray.
     */
    private companion object {
        const val STARTED = 1
        const val CHECKING = 1 shl 1
        const val START_AFTER_CHECK = 1 shl 2
        const val CHECKED = 1 shl 3
        const val ERROR = 1 shl 4
        const val PAUSED = 1 shl 5
        const val QUEUED = 1 shl 6
    }
}
