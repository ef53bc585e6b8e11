/*
 * Presents TMDB as a read-only ServiceAdapter that sends every network call through one discovery
 * client built from the constructor's binding, transport and clock. A probe first checks that the
 * request is meant for this service and endpoint, then makes one popular-movies browse call.
 * Search runs a multi-type TMDB search and maps each hit into a generic result. Refresh returns an
 * empty batch and execute rejects every action.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ProbeResult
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

import java.time.Clock

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class TmdbServiceAdapter(
    override val serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter {
    /**
     * This is public, so code holding the adapter can call the client directly. It uses the same
     * clock as the adapter's own timestamps.
     */
    val client = TmdbDiscoveryClient(serviceId, binding, transport, clock)
    private val endpointId = binding.endpointId

    override suspend fun probe(context: RequestContext): ProbeResult {
        // A context aimed at another service or endpoint is reported as incompatible without any
        // network call.
        if (context.serviceId != serviceId || context.endpointId != endpointId) {
            return ProbeResult.Incompatible("The probe is not bound to this TMDB endpoint", clock.instant())
        }
        // The browse data is thrown away; only whether the call succeeds matters. Only
        // DiscoveryServiceException is caught, so any other exception passes out of probe.
        return try {
            client.browse(TmdbBrowseSection.POPULAR, TmdbMediaType.MOVIE)
            // The capability set is fixed and does not depend on the browse response.
            ProbeResult.Compatible(
                "TMDB API v3",
                setOf(
                    Capability("discover", true),
                    Capability("search", true),
                    Capability("details", true),
                    Capability("reviews", true),
                    Capability("similar", true),
                    Capability("recommendations", true),
                ),
                clock.instant(),
            )
        } catch (failure: DiscoveryServiceException) {
            ProbeResult.Unreachable(failure.failure, clock.instant())
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch = SyncBatch(
        emptyList(),
        emptySet(),
        emptyList(),
        null,
        clock.instant(),
    )

    /**
     * A non-empty source list that leaves this service out gives an empty flow. Any other query
     * emits exactly one page.
     */
    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        // Skip queries that are restricted to other services.
        if (query.sourceServices.isNotEmpty() && serviceId !in query.sourceServices) return@flow
        // Every failure is swallowed, including the request's own check for blank or over-long
        // text. The page is then null, and one empty page with no next cursor is emitted.
        val page = runCatching { client.search(TmdbSearchRequest(TmdbMediaType.MULTI, query.text)) }.getOrNull()
        // Each subtitle joins "TMDB", the lowercased media type name and the release date if
        // present, for example "TMDB · movie" when there is no date.
        emit(
            SearchPage(
                page?.results.orEmpty().map { media ->
                    SearchResult(null, serviceId, media.title, listOfNotNull("TMDB", media.mediaType.name.lowercase(), media.releaseDate).joinToString(" · "), clock.instant(), false, emptySet())
                },
                serviceId,
                nextPage = page?.nextPage?.let { PageCursor(it.toString()) },
            ),
        )
    }

    /**
     * Every action is rejected with an UNSUPPORTED failure, whatever its kind.
     */
    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult = ActionResult(
        actionId,
        ActionOutcome.REJECTED,
        clock.instant(),
        null,
        ServiceFailure(FailureKind.UNSUPPORTED, "TMDB is read-only; choose an explicit Arr target to add media"),
    )
}
