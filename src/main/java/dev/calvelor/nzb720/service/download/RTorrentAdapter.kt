/*
 * Drives an rTorrent server over XML-RPC carried in HTTP POST bodies. Probing, refreshing and
 * action execution all funnel through rpc, which builds a methodCall document, sends it with basic
 * authentication when a credential is configured, and parses the reply into an XmlRpcValue tree.
 * The list of downloads comes from one multicall over the "main" view, and a single-item refresh
 * adds file paths and tracker URLs for one hash. XML-RPC faults and unreadable replies are turned
 * into DownloadRequestException, which the callers either propagate or report.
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
import java.time.Instant
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * options supplies the RPC path. The config and transport go to the base adapter, which owns
 * request building and sending.
 */
class RTorrentAdapter(
    config: DownloadClientConfig,
    transport: DownloadTransport,
    private val options: RTorrentOptions = RTorrentOptions(),
) : DownloadServiceAdapter(config, transport) {
    override suspend fun probe(context: RequestContext): ProbeResult {
        // A non-null result from the context check ends the probe before any network call.
        assertProbeContext(context)?.let { return it }
        return try {
            // A reply without text reports the version as "unknown" rather than failing the probe.
            val version = rpc("system.client_version").text() ?: "unknown"
            ProbeResult.Compatible(
                version,
                buildSet {
                    addAll(
                        capabilities(
                            "queue", "status", "addUrl", "addFile",
                            "pause", "resume", "delete", "deleteData", "recheck", "reannounce",
                            "priority", "category", "files", "trackers", "downloadLimit", "uploadLimit",
                        ),
                    )
                    // Unsupported features are returned in the same set as supported ones, each
                    // with a reason, so callers can tell "known missing" from "not listed".
                    add(unsupportedCapability("history", "rTorrent does not retain a server history after removal"))
                    add(unsupportedCapability("reorder", "Native rTorrent queue position is view/configuration dependent"))
                    add(unsupportedCapability("labels", "rTorrent custom fields are server-configured; custom1 is exposed as category"))
                },
                now(),
            )
        } catch (exc: DownloadRequestException) {
            // rpc wraps both faults and malformed replies in DownloadRequestException, so either
            // of them also reports the server as unreachable.
            ProbeResult.Unreachable(exc.failure, now())
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        // An item scope yields an empty list when the hash is not on the server. Every other scope
        // lists all downloads without files or trackers.
        val snapshots = if (scope is SyncScope.Item) listOfNotNull(torrent(scope.ref.remoteId.value)) else torrents()
        // Only the attention scope filters, keeping "stopped" or "hashing" snapshots. Other scopes
        // pass everything through.
        return batch(snapshots.filter { scope != SyncScope.Attention || it.coarseState in setOf("stopped", "hashing") })
    }

    /**
     * Each branch yields the target's remote id. For ADD that is whatever target the action
     * carries, possibly null, because the new hash is never read back.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = actionResult(actionId) {
        val id = action.target?.remoteId?.value
        when (action.type) {
            ActionType.ADD -> add(action).let { id }
            ActionType.PAUSE -> rpc("d.stop", listOf(XmlRpcValue.Text(targetId(action)))).let { id }
            ActionType.RESUME -> rpc("d.start", listOf(XmlRpcValue.Text(targetId(action)))).let { id }
            ActionType.DELETE -> delete(action).let { id }
            ActionType.RECHECK -> rpc("d.check_hash", listOf(XmlRpcValue.Text(targetId(action)))).let { id }
            ActionType.REANNOUNCE -> rpc("d.tracker_announce", listOf(XmlRpcValue.Text(targetId(action)))).let { id }
            ActionType.SET_CATEGORY -> rpc("d.custom1.set", listOf(XmlRpcValue.Text(targetId(action)), XmlRpcValue.Text(actionText(action, "category")!!))).let { id }
            // A missing priority is sent as 0.
            ActionType.SET_PRIORITY -> rpc("d.priority.set", listOf(XmlRpcValue.Text(targetId(action)), XmlRpcValue.Number(actionNumber(action, "priority") ?: 0L))).let { id }
            ActionType.EDIT -> edit(action).let { id }
            else -> throw IllegalArgumentException("Unsupported rTorrent action")
        }
    }

    private suspend fun torrents(): List<EntitySnapshot> {
        // An empty target and the "main" view select all downloads. Each row returns the getters
        // in order: 0 hash, 1 name, 2 state, 3 complete, 4 size, 5 completed bytes, 6 down rate, 7
        // up rate, 8 priority, 9 custom1, 10 creation date.
        val rows = rpc(
            "d.multicall2",
            listOf(
                XmlRpcValue.Text(""), XmlRpcValue.Text("main"), XmlRpcValue.Text("d.hash="),
                XmlRpcValue.Text("d.name="), XmlRpcValue.Text("d.state="), XmlRpcValue.Text("d.complete="),
                XmlRpcValue.Text("d.size_bytes="), XmlRpcValue.Text("d.completed_bytes="),
                XmlRpcValue.Text("d.down.rate="), XmlRpcValue.Text("d.up.rate="),
                XmlRpcValue.Text("d.priority="), XmlRpcValue.Text("d.custom1="), XmlRpcValue.Text("d.creation_date="),
            ),
        ).array().orEmpty()
        return rows.mapNotNull { row ->
            val fields = row.array().orEmpty()
            // Rows without a hash are dropped, since the hash is the remote id.
            val hash = fields.getOrNull(0)?.text() ?: return@mapNotNull null
            // State 1 maps to "active" and anything else to "stopped", and the name falls back to
            // the hash. Remaining is size minus completed, with missing completed bytes counting
            // as 0. Progress is completed/size only when size > 0, so 750 of 1000 gives 0.75.
            snapshot(hash, if (fields.getOrNull(2)?.number() == 1L) "active" else "stopped", fields.getOrNull(1)?.text() ?: hash,
                standardPayload(
                    fields.getOrNull(4)?.number(), fields.getOrNull(4)?.number()?.minus(fields.getOrNull(5)?.number() ?: 0L),
                    fields.getOrNull(5)?.number()?.let { completed -> fields.getOrNull(4)?.number()?.takeIf { it > 0 }?.let { completed.toDouble() / it } }, fields.getOrNull(6)?.number(),
                    fields.getOrNull(7)?.number(), fields.getOrNull(9)?.text(), null,
                    fields.getOrNull(8)?.number(),
                ),
                sortTime = fields.getOrNull(10)?.number()?.let { Instant.ofEpochSecond(it) },
            )
        }
    }

    private suspend fun torrent(hash: String): EntitySnapshot? {
        // The whole list is fetched and filtered, and an unknown hash returns null before any file
        // or tracker call is made.
        val current = torrents().firstOrNull { it.ref.remoteId.value == hash } ?: return null
        // Each row holds one getter result, so its first element is the path. Rows without text
        // are skipped, and the same applies to tracker URLs below.
        val files = rpc("f.multicall", listOf(XmlRpcValue.Text(hash), XmlRpcValue.Text(""), XmlRpcValue.Text("f.path=")))
            .array().orEmpty().mapNotNull { it.array()?.firstOrNull()?.text() }
        val trackers = rpc("t.multicall", listOf(XmlRpcValue.Text(hash), XmlRpcValue.Text(""), XmlRpcValue.Text("t.url=")))
            .array().orEmpty().mapNotNull { it.array()?.firstOrNull()?.text() }
        return current.copy(
            payload = current.payload + standardPayload(
                files = files, trackers = trackers,
            ),
        )
    }

    private suspend fun add(action: ServiceAction) {
        val url = actionText(action, "sourceUrl", false)
        val bytes = actionBytes(action, "torrentFile", false)
        // Exactly one source is accepted: both or neither is rejected.
        require((url == null) != (bytes == null)) { "Supply exactly one magnet/URL or torrent file" }
        // A URL is validated before sending. File bytes go as a base64 binary parameter.
        if (url != null) rpc("load.start", listOf(XmlRpcValue.Text(validateAddUrl(url))))
        else rpc("load.raw_start", listOf(XmlRpcValue.Binary(bytes!!)))
    }

    private suspend fun delete(action: ServiceAction) {
        // The download is stopped first, its data is removed while it still exists, and only then
        // is it erased from the session.
        val id = targetId(action)
        rpc("d.stop", listOf(XmlRpcValue.Text(id)))
        if (actionFlag(action, "deleteData")) rpc("d.delete_tied", listOf(XmlRpcValue.Text(id)))
        rpc("d.erase", listOf(XmlRpcValue.Text(id)))
    }

    private suspend fun edit(action: ServiceAction) {
        val down = actionNumber(action, "downloadLimitBytesPerSecond", false)
        val up = actionNumber(action, "uploadLimitBytesPerSecond", false)
        // Either limit alone is enough, but at least one must be present.
        require(down != null || up != null) { "rTorrent exposes global rate limits only" }
        // Byte rates are sent as given, in bytes per second, after the empty target that a global
        // setting takes.
        if (down != null) rpc("throttle.global_down.max_rate.set", listOf(XmlRpcValue.Text(""), XmlRpcValue.Number(down)))
        if (up != null) rpc("throttle.global_up.max_rate.set", listOf(XmlRpcValue.Text(""), XmlRpcValue.Number(up)))
    }

    private suspend fun rpc(method: String, params: List<XmlRpcValue> = emptyList()): XmlRpcValue {
        val body = xmlRequest(method, params).toByteArray(Charsets.UTF_8)
        // The body is UTF-8 text/xml, posted to options.rpcPath.
        val response = call(
            request(HttpMethod.POST, options.rpcPath, config.credential?.let { DownloadAuthentication.Basic(it) } ?: DownloadAuthentication.None,
                mapOf("Content-Type" to "text/xml"), body),
        ) as DownloadTransportResult.Success
        // Fault is caught before the general case, so it becomes a SERVER failure. Any other parse
        // error, including a missing result or a bad number, becomes PARSE.
        return try {
            parseXmlResponse(response.body)
        } catch (_: XmlRpcFaultException) {
            throw DownloadRequestException(ServiceFailure(FailureKind.SERVER, "rTorrent returned an XML-RPC fault"))
        } catch (_: Exception) {
            throw DownloadRequestException(ServiceFailure(FailureKind.PARSE, "rTorrent returned malformed XML-RPC"))
        }
    }

    /**
     * For example, rpc("d.stop", [Text("ab")]) produces
     * <methodCall><methodName>d.stop</methodName><params><param><value><string>ab</string></value></param></params></methodCall>.
     */
    private fun xmlRequest(method: String, params: List<XmlRpcValue>): String = buildString {
        append("<?xml version=\"1.0\"?><methodCall><methodName>").append(escapeXml(method)).append("</methodName><params>")
        params.forEach { append("<param>").append(xmlValue(it)).append("</param>") }
        append("</params></methodCall>")
    }

    /**
     * Numbers are always sent as i8, text is escaped, binary is base64, and nested values become
     * arrays built recursively.
     */
    private fun xmlValue(value: XmlRpcValue): String = "<value>" + when (value) {
        is XmlRpcValue.Number -> "<i8>${value.value}</i8>"
        is XmlRpcValue.Text -> "<string>${escapeXml(value.value)}</string>"
        is XmlRpcValue.Binary -> "<base64>${Base64.getEncoder().encodeToString(value.value)}</base64>"
        is XmlRpcValue.Values -> value.value.joinToString("", "<array><data>", "</data></array>", transform = ::xmlValue)
    } + "</value>"

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again. For
     * example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private fun escapeXml(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** A fault response throws XmlRpcFaultException. */
    private fun parseXmlResponse(body: ByteArray): XmlRpcValue {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Entity references are not expanded into the parsed text.
            isExpandEntityReferences = false
            // A DOCTYPE is refused, so no entity can pull in outside content. Android's parser
            // lacks the feature and reads no external entities in the first place.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        val root = factory.newDocumentBuilder().parse(body.inputStream()).documentElement
        // Any root other than methodResponse is rejected, and rpc reports that as PARSE.
        require(root.tagName == "methodResponse") { "Not an XML-RPC response" }
        // A fault child is checked before params, so a fault never reaches value parsing.
        if (root.children().any { it.tagName == "fault" }) throw XmlRpcFaultException()
        // The path is params, then its single param, then the param's single value. A missing or
        // duplicated element at any level yields "No XML-RPC result".
        val value = root.children().singleOrNull { it.tagName == "params" }?.children()?.singleOrNull()
            ?.children()?.singleOrNull { it.tagName == "value" } ?: throw IllegalArgumentException("No XML-RPC result")
        return parseXmlValue(value)
    }

    private fun parseXmlValue(value: Element): XmlRpcValue {
        // A value without a type element is a string by the XML-RPC rules.
        val typed = value.children().firstOrNull() ?: return XmlRpcValue.Text(value.textContent)
        // Boolean "1" becomes 1 and any other text becomes 0. Base64 is decoded with the MIME
        // decoder, which skips line breaks. A struct keeps only its member values in document
        // order and drops the names. Unknown types such as double are kept as text.
        return when (typed.tagName) {
            "i4", "i8", "int" -> XmlRpcValue.Number(typed.textContent.trim().toLong())
            "boolean" -> XmlRpcValue.Number(if (typed.textContent.trim() == "1") 1L else 0L)
            "base64" -> XmlRpcValue.Binary(Base64.getMimeDecoder().decode(typed.textContent.trim()))
            "array" -> XmlRpcValue.Values(
                typed.children().firstOrNull { it.tagName == "data" }?.children().orEmpty().map(::parseXmlValue),
            )
            "struct" -> XmlRpcValue.Values(
                typed.children().mapNotNull { member -> member.children().firstOrNull { it.tagName == "value" } }.map(::parseXmlValue),
            )
            else -> XmlRpcValue.Text(typed.textContent)
        }
    }

    /**
     * Only element children are returned, so whitespace and comments between tags do not change
     * how the reply parses.
     */
    private fun Element.children(): List<Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }
}
