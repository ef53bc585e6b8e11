/*
 * Connects a Prowlarr server to the shared indexer release flow: it checks the status endpoint,
 * turns search results into release candidates and reads history pages. Each search record that
 * becomes a candidate is kept in rawResults under the candidate's cache key until that candidate
 * expires. sendViaProwlarr later posts a kept record back to the search endpoint. loadCapabilities
 * must run before probeVersion, because only loadCapabilities stores the version. Expired records
 * are removed after every search and when a stale key is sent.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult
import java.time.Clock
import java.time.Instant
import java.util.Locale

/**
 * Uses the shared indexer adapter base with the PROWLARR service kind; the clock decides when
 * cached records expire.
 */
class ProwlarrReleaseAdapter(
    serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    clock: Clock = Clock.systemUTC(),
) : IndexerReleaseAdapter(serviceId, ServiceKind.PROWLARR, binding, transport, clock) {
    /**
     * Pairs a raw search record with the expiry of the candidate built from it, so sendViaProwlarr
     * and purge can both check it against the clock.
     */
    private data class CachedProwlarrResult(val record: ReleaseJson.Object, val expiresAt: Instant)
    // Raw search records, kept so a release can later be sent back to Prowlarr unchanged.
    private val rawResults = LinkedHashMap<String, CachedProwlarrResult>()
    /**
     * Only loadCapabilities sets this, and only to a non-blank value.
     */
    private var reportedVersion: String? = null

    override fun capsPath(): String = "/api/v1/system/status"
    /**
     * Each indexer id is encoded on its own and the ids are joined with commas, so two ids give
     * indexerIds=a,b; category ids are joined without encoding.
     */
    override fun searchPath(request: ReleaseSearchRequest): String {
        val indexers = request.indexerIds.joinToString(",") { it.queryEncoded() }
        val categories = request.categoryIds.joinToString(",")
        return "/api/v1/search?query=${request.query.queryEncoded()}&type=${request.type.prowlarrType()}&indexerIds=$indexers&categories=$categories&limit=${request.limit}&offset=${request.offset}"
    }

    /**
     * A parse error and a root that is not an object both end as "status was malformed".
     */
    override suspend fun loadCapabilities(): IndexerCapabilities {
        val root = try { ReleaseJsonCodec.parse(get(capsPath(), 512 * 1024)) as? ReleaseJson.Object } catch (error: IllegalArgumentException) { throw IndexerReleaseException("Prowlarr status was malformed", error) }
            ?: throw IndexerReleaseException("Prowlarr status was malformed")
        val product = root.text("appName", "product", "packageName")
        // A missing product name also fails here, because equals on a null string returns false.
        if (!product.equals("Prowlarr", ignoreCase = true)) throw IncompatibleIndexerException("The endpoint is not Prowlarr")
        reportedVersion = root.text("version")?.takeIf { it.isNotBlank() }
            ?: throw IncompatibleIndexerException("The server did not return a Prowlarr version")
        return IndexerCapabilities(supportsMovieSearch = true, supportsTvSearch = true, supportsSearch = true)
    }

    override fun probeVersion(capabilities: IndexerCapabilities): String =
        reportedVersion ?: throw IncompatibleIndexerException("The server did not return a Prowlarr version")

    /**
     * A root that is not an array yields no candidates rather than an error, and elements that are
     * not objects are skipped.
     */
    override suspend fun parseSearch(path: String, fetchedAt: Instant): List<ReleaseCandidate> {
        val root = ReleaseJsonCodec.parse(get(path, 8 * 1024 * 1024))
        val records = when (root) { is ReleaseJson.Array -> root.values; else -> emptyList() }
        return records.mapNotNull { record ->
            val object_ = record as? ReleaseJson.Object ?: return@mapNotNull null
            // Only records that became candidates are cached, under the candidate's own key and
            // expiry.
            prowlarrCandidate(object_, fetchedAt).also { candidate ->
                if (candidate != null) rawResults[candidate.cacheKey] = CachedProwlarrResult(object_, candidate.expiresAt)
            }
        }.also { purge(fetchedAt) }
    }

    /**
     * Page and pageSize are always sent; the other filters are added only when set, and successful
     * is sent as plain true or false.
     */
    suspend fun history(filter: ProwlarrHistoryFilter = ProwlarrHistoryFilter()): ProwlarrHistoryPage {
        val query = buildList {
            add("page=${filter.page}")
            add("pageSize=${filter.pageSize}")
            filter.indexerId?.let { add("indexerIds=${it.queryEncoded()}") }
            filter.eventType?.let { add("eventType=${it.queryEncoded()}") }
            filter.successful?.let { add("successful=$it") }
            filter.downloadId?.let { add("downloadId=${it.queryEncoded()}") }
        }.joinToString("&")
        val root = ReleaseJsonCodec.parse(get("/api/v1/history?$query", 4 * 1024 * 1024))
        val pageValue = root as? ReleaseJson.Object
        // Accepts a bare array, or an object whose records array is used, falling back to items
        // when records is empty.
        val records = when (root) { is ReleaseJson.Array -> root.values; is ReleaseJson.Object -> root.array("records").ifEmpty { root.array("items") }; else -> emptyList() }
        val items = records.mapNotNull { record -> (record as? ReleaseJson.Object)?.historyEntry() }
        val total = pageValue?.number("totalRecords", "total")
        // With a total, page 2 of size 50 against 120 records gives 100 < 120, so there is more;
        // page 3 gives 150 and stops. Without a total, a full page of 50 is taken to mean more may
        // follow.
        val hasMore = if (total != null) filter.page.toLong() * filter.pageSize < total else records.size == filter.pageSize
        return ProwlarrHistoryPage(items, filter.page, hasMore)
    }

    /**
     * Works only for keys from an earlier parseSearch on this same adapter whose records are still
     * cached.
     */
    suspend fun sendViaProwlarr(cacheKey: String, downloadClientId: String? = null) {
        val cached = rawResults[cacheKey] ?: throw IndexerReleaseException("Release is no longer cached; search again")
        // An expiry equal to now already counts as stale, the same boundary that purge uses.
        if (!clock.instant().isBefore(cached.expiresAt)) { rawResults.remove(cacheKey); throw IndexerReleaseException("Release is stale; search again") }
        // The id must be 1 to 120 letters, digits, dots, underscores or hyphens; otherwise require
        // throws IllegalArgumentException.
        if (downloadClientId != null) require(Regex("[A-Za-z0-9._-]{1,120}").matches(downloadClientId)) { "Invalid Prowlarr download client id" }
        val indexerId = cached.record.text("indexerId")
        val release = cached.record.text("guid")
        // This failure throws IllegalArgumentException, not IndexerReleaseException.
        if (indexerId.isNullOrBlank() || release.isNullOrBlank()) throw IllegalArgumentException("Prowlarr did not return a native-sendable indexer result")
        // The fields are copied into a new map, so the cached record stays unchanged; a given
        // download client id replaces any field of that name.
        val payload = ReleaseJson.Object(cached.record.fields.toMutableMap().also { if (downloadClientId != null) it["downloadClientId"] = ReleaseJson.Text(downloadClientId) })
        post("/api/v1/search", ReleaseJsonCodec.encode(payload).toByteArray(Charsets.UTF_8))
    }

    /**
     * Transport exceptions and failure results both become IndexerReleaseException; on success the
     * response is closed without being read.
     */
    private suspend fun post(path: String, body: ByteArray) {
        val result = try {
            transport.execute(binding, TransportRequest(serviceId, binding.endpointId, HttpMethod.POST, path, mapOf("Content-Type" to "application/json; charset=utf-8"), body))
        } catch (error: Exception) { throw IndexerReleaseException("Prowlarr send failed", error) }
        when (result) { is TransportResult.Failure -> throw IndexerReleaseException("Prowlarr send failed"); is TransportResult.Success -> result.response.use {} }
    }

    /**
     * Entries with neither id nor historyId are dropped, the title falls back to the id, and an
     * unparsable date becomes null instead of an error.
     */
    private fun ReleaseJson.Object.historyEntry(): ProwlarrHistoryEntry? {
        val id = text("id", "historyId") ?: return null
        return ProwlarrHistoryEntry(
            id = id,
            title = text("title", "sourceTitle") ?: id,
            indexerId = text("indexerId"),
            indexerName = text("indexer", "indexerName"),
            eventType = text("eventType", "event"),
            successful = boolean("successful", "success"),
            downloadId = text("downloadId"),
            occurredAt = text("date", "eventDate", "created", "createdAt")?.let { runCatching { Instant.parse(it) }.getOrNull() },
        )
    }

    /**
     * Returns null, so the record is skipped, when there is no title, no guid or id, or when
     * building the candidate throws.
     */
    private fun prowlarrCandidate(record: ReleaseJson.Object, fetchedAt: Instant): ReleaseCandidate? {
        val title = record.text("title", "name") ?: return null
        val guid = record.text("guid"); val id = record.text("id", "releaseId")
        if (guid.isNullOrBlank() && id.isNullOrBlank()) return null
        val downloadUrl = record.text("downloadUrl", "download", "link")?.let { EndpointReleaseLocator.fromServerValue(binding, it) }
        val infoUrl = record.text("infoUrl", "detailsUrl")?.let { EndpointReleaseLocator.fromServerValue(binding, it) }
        val magnet = record.text("magnetUrl", "magnet")
        val protocolText = record.text("protocol")?.lowercase(Locale.ROOT)
        // A protocol field of usenet or torrent, in any letter case, settles the protocol
        // directly.
        val explicitProtocol = when (protocolText) {
            "usenet" -> ReleaseProtocol.USENET_NZB
            "torrent" -> ReleaseProtocol.TORRENT
            else -> null
        }
        // Without that field, the protocol is classified from contentType, the download locator
        // and the magnet link, with an empty list as the last argument.
        val protocol = explicitProtocol ?: NewznabReleaseParser.classify(record.text("contentType"), downloadUrl, magnet, emptyList())
        // Categories split by content: "5030" becomes a numeric id with no name, while "Movies"
        // becomes a name with no id. Any exception in this constructor drops the record.
        return runCatching { ReleaseCandidate(
            sourceServiceId = serviceId,
            sourceKind = ReleaseSourceKind.PROWLARR,
            title = title,
            sourceGuid = guid,
            localResultId = id,
            protocol = protocol,
            indexerId = record.text("indexerId"),
            indexerName = record.text("indexer", "indexerName"),
            publishedAt = record.text("publishDate", "publishDateUtc", "publishedDate")?.let { runCatching { Instant.parse(it) }.getOrNull() },
            sizeBytes = record.number("size"),
            fileCount = record.number("files"),
            grabCount = record.number("grabs"),
            categories = record.array("categories").mapNotNull { category -> category.textValue()?.let { text -> ReleaseCategory(text.toLongOrNull(), text.takeUnless { it.all(Char::isDigit) }) } },
            attributes = (record.fields["attributes"] as? ReleaseJson.Object)?.fields?.mapNotNull { (name, value) -> value.textValue()?.let { ReleaseAttribute(name, it) } } ?: emptyList(),
            downloadLocator = downloadUrl,
            informationLocator = infoUrl,
            commentLocator = record.text("commentUrl")?.let { EndpointReleaseLocator.fromServerValue(binding, it) },
            magnetUri = magnet,
            infoHash = record.text("infoHash", "hash"),
            seeders = record.number("seeders")?.toInt(),
            leechers = record.number("leechers", "peers")?.toInt(),
            fetchedAt = fetchedAt,
            expiresAt = defaultReleaseExpiry(ReleaseSourceKind.PROWLARR, fetchedAt),
        ) }.getOrNull()
    }

    /**
     * Removes every record whose expiry is at or before now, which keeps the cache from growing
     * past the results that are still live.
     */
    private fun purge(now: Instant) { rawResults.entries.removeAll { !now.isBefore(it.value.expiresAt) } }
}
