/*
 * Adapts Newznab/Torznab-style indexers to the service adapter contract. Subclasses supply the
 * capability and search paths. This class fetches those paths over an endpoint-bound transport,
 * caps each response size, and turns releases into candidates and search results. Advertised
 * capabilities are cached after the first successful load or probe, and each release search is
 * checked against them. Sync refresh always returns an empty batch, and generic item actions are
 * always rejected.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.FailureKind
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
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import dev.calvelor.nzb720.core.network.HttpMethod
import dev.calvelor.nzb720.core.network.TransportRequest
import dev.calvelor.nzb720.core.network.TransportResult

import java.nio.charset.StandardCharsets
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

abstract class IndexerReleaseAdapter(
    final override val serviceId: ServiceId,
    val kind: ServiceKind,
    protected val binding: EndpointBinding,
    protected val transport: EndpointBoundTransport,
    protected val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter {
    /**
     * Derived once at construction and passed to the parser for every result set.
     */
    protected val sourceKind: ReleaseSourceKind = kind.releaseSourceKind()
    /**
     * Null until loadCapabilities succeeds through searchReleases or probe.
     */
    private var capabilities: IndexerCapabilities? = null

    /**
     * Both checks throw IllegalArgumentException, so a binding for another service or a
     * non-indexer kind never yields an adapter.
     */
    init {
        require(binding.serviceId == serviceId) { "Indexer endpoint belongs to another service" }
        require(kind in INDEXER_KINDS) { "Not an indexer release service" }
    }

    suspend fun searchReleases(request: ReleaseSearchRequest): List<ReleaseCandidate> {
        // Uses the cached capabilities when present; otherwise it loads and stores them, so later
        // searches skip the caps request.
        val advertised = capabilities ?: loadCapabilities().also { capabilities = it }
        // Checked before any search path is built, so an unadvertised search type fails without a
        // network call.
        require(advertised.supports(request.type)) { "This indexer did not advertise ${request.type.name.lowercase()} search" }
        val path = searchPath(request)
        // This instant becomes the candidates' fetchedAt, which searchResult falls back to when a
        // release has no publishedAt.
        return parseSearch(path, clock.instant())
    }

    override suspend fun probe(context: RequestContext): ProbeResult {
        val observedAt = clock.instant()
        // A context for another service, or for another endpoint of this one, is answered as
        // incompatible without touching the network.
        if (context.serviceId != serviceId || context.endpointId != binding.endpointId) {
            return ProbeResult.Incompatible("Probe is not bound to this indexer endpoint", observedAt)
        }
        return try {
            // Unlike searchReleases, probe always reloads, so a successful probe replaces any
            // cached capabilities.
            val advertised = loadCapabilities()
            capabilities = advertised
            // Direct send is always reported as available, while the three search capabilities
            // mirror the caps document.
            ProbeResult.Compatible(
                version = probeVersion(advertised),
                capabilities = setOf(
                    Capability("release.search", advertised.supportsSearch),
                    Capability("release.tv-search", advertised.supportsTvSearch),
                    Capability("release.movie-search", advertised.supportsMovieSearch),
                    Capability("release.direct-send", true, "Explicit target selection is required"),
                ),
                observedAt = observedAt,
            )
        } catch (failure: IncompatibleIndexerException) {
            ProbeResult.Incompatible(failure.message ?: "The indexer product is incompatible", observedAt)
        } catch (failure: IndexerRequestFailure) {
            // Transport errors, non-2xx statuses and API-key refusals arrive here already mapped
            // to a ServiceFailure.
            ProbeResult.Unreachable(failure.failure, observedAt)
        } catch (failure: IndexerReleaseException) {
            // Other indexer release errors, such as a body over the size cap, are reported as a
            // parse failure.
            ProbeResult.Unreachable(ServiceFailure(FailureKind.PARSE, "Indexer capability probe failed"), observedAt)
        } catch (failure: IllegalArgumentException) {
            // An IllegalArgumentException during loading is treated as a malformed response, not
            // as an unreachable service.
            ProbeResult.Incompatible("The indexer returned a malformed capability response", observedAt)
        }
    }

    protected open fun probeVersion(capabilities: IndexerCapabilities): String = "Newznab/Torznab"

    /**
     * Indexers hold no synced items, so every refresh is empty and has no next cursor.
     */
    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch = SyncBatch(
        upserts = emptyList(),
        deleted = emptySet(),
        timelineEvents = emptyList(),
        nextCursor = null,
        reconciledAt = clock.instant(),
    )

    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        // An empty sourceServices set means every service. A non-empty set that omits this indexer
        // ends the flow without a page.
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) return@flow
        // Any failure, such as an unadvertised type or an unreachable indexer, becomes an empty
        // page instead of failing the flow.
        val candidates = runCatching {
            searchReleases(ReleaseSearchRequest(query.text, limit = query.pageSize))
        }.getOrDefault(emptyList())
        emit(SearchPage(candidates.map(::searchResult), serviceId, null))
    }

    open suspend fun inspectRelease(candidate: ReleaseCandidate): String {
        require(candidate.sourceServiceId == serviceId) { "Release belongs to another indexer" }
        // Expiry is checked against the current clock, so a candidate kept past its expiry must be
        // found again by a new search.
        require(!candidate.isExpired(clock.instant())) { "Release is stale; search again" }
        // The information locator wins over the comment locator. With neither, a fixed local
        // message is returned and no request is made.
        val locator = candidate.informationLocator ?: candidate.commentLocator ?: return "No source detail resource was supplied. The parsed release attributes are shown locally."
        // The detail body is read under the 2 MiB cap and passed through safeDetailText before
        // reaching the caller.
        return safeDetailText(get(locator.relativePath, MAX_DETAIL_BYTES))
    }

    /**
     * Every action is rejected as unsupported; only the message differs, and for GRAB it points to
     * the explicit send flow.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = ActionResult(
        actionId,
        ActionOutcome.REJECTED,
        clock.instant(),
        null,
        ServiceFailure(
            kind = FailureKind.UNSUPPORTED,
            safeMessage = if (action.type == ActionType.GRAB) "Select Send to… for a current release result" else "Indexer release actions are not generic item actions",
        ),
    )

    protected open suspend fun loadCapabilities(): IndexerCapabilities {
        val bytes = get(capsPath(), MAX_CAPS_BYTES)
        // Decoded only to look for an error document; the parser still receives the raw bytes.
        val body = bytes.toString(StandardCharsets.UTF_8)
        // An XML error document mentioning the API key means the credentials were refused.
        if (body.contains("<error", ignoreCase = true) && body.contains("api key", ignoreCase = true)) {
            throw IndexerRequestFailure(ServiceFailure(FailureKind.AUTHENTICATION, "The indexer rejected the API key credentials"))
        }
        return NewznabReleaseParser.capabilities(bytes)
    }

    /**
     * Search bodies get the 8 MiB cap, four times the caps and detail limits.
     */
    protected open suspend fun parseSearch(path: String, fetchedAt: Instant): List<ReleaseCandidate> =
        NewznabReleaseParser.results(get(path, MAX_SEARCH_BYTES), serviceId, sourceKind, binding, fetchedAt)

    protected abstract fun capsPath(): String
    protected abstract fun searchPath(request: ReleaseSearchRequest): String

    /**
     * Returns at most limit bytes of a 2xx body and turns every failure into an indexer exception.
     */
    protected suspend fun get(path: String, limit: Int): ByteArray {
        return when (val result = try {
            val request = TransportRequest(serviceId, binding.endpointId, HttpMethod.GET, path)
            transport.execute(binding, request)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            throw IndexerRequestFailure(HttpFailureMapper.exception(failure))
        }) {
            is TransportResult.Failure -> throw IndexerRequestFailure(result.failure)
            is TransportResult.Success -> withContext(Dispatchers.IO) {
                result.response.use { response ->
                    if (response.statusCode !in 200..299) {
                        // The header name is matched case-insensitively and only its first value
                        // is kept. It goes to the status mapper together with the current instant.
                        val retryAfter = response.headers.entries.firstOrNull { it.key.equals("Retry-After", true) }?.value?.firstOrNull()
                        throw IndexerRequestFailure(HttpFailureMapper.status(response.statusCode, retryAfter, clock.instant()))
                    }
                    try {
                        // Any exception from the bounded read, including an overrun of limit,
                        // becomes an IndexerReleaseException.
                        response.body.readAtMost(limit)
                    } catch (failure: Exception) {
                        throw IndexerReleaseException("Indexer response exceeded the safety limit", failure)
                    }
                }
            }
        }
    }

    /**
     * Builds a subtitle such as "Torrent · 734003200 bytes · expires <instant>", leaving out a
     * missing indexer name or size.
     */
    fun searchResult(candidate: ReleaseCandidate): SearchResult = SearchResult(
        null,
        serviceId,
        candidate.title,
        buildList {
            // Any protocol other than USENET_NZB is labelled Torrent.
            add(if (candidate.protocol == ReleaseProtocol.USENET_NZB) "Usenet" else "Torrent")
            candidate.indexerName?.let { add(it) }
            candidate.sizeBytes?.let { add("$it bytes") }
            add("expires ${candidate.expiresAt}")
        }.joinToString(" · "),
        candidate.publishedAt ?: candidate.fetchedAt,
        false,
        emptySet(),
    )

    private companion object {
        // Only these four kinds pass the init check.
        val INDEXER_KINDS = setOf(
            ServiceKind.NEWZNAB,
            ServiceKind.JACKETT,
            ServiceKind.NZBHYDRA2,
            ServiceKind.PROWLARR,
        )
        // Byte caps passed to get: 2 MiB for caps and detail documents, 8 MiB for search results.
        const val MAX_CAPS_BYTES = 2 * 1024 * 1024
        const val MAX_SEARCH_BYTES = 8 * 1024 * 1024
        const val MAX_DETAIL_BYTES = 2 * 1024 * 1024
    }
}
