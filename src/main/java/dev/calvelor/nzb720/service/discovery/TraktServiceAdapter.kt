/*
 * Connects a Trakt endpoint to the generic service adapter contract. The probe checks that the
 * request context and the configured username fit this adapter, then classifies the result of a
 * watching-now call. Refresh and search always return empty results. Execute checks the add or
 * remove parameters, builds a small JSON body and hands it to the client's sync call, mapping its
 * exceptions to action outcomes. All timestamps come from the shared clock, and one client
 * instance serves both probing and actions.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SearchPage
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.time.Clock

class TraktServiceAdapter(
    override val serviceId: ServiceId,
    binding: EndpointBinding,
    transport: EndpointBoundTransport,
    val username: String?,
    private val clock: Clock = Clock.systemUTC()
) : ServiceAdapter {
    /**
     * Built once from the same binding, transport and clock, so probe and execute share one
     * client.
     */
    val client =
        TraktWatchingNowClient(serviceId = serviceId, binding = binding, transport = transport, clock = clock)
    private val endpointId: EndpointId = binding.endpointId

    override suspend fun probe(context: RequestContext): ProbeResult {
        // A context for another service or endpoint is refused before any network call.
        if (context.serviceId != serviceId || context.endpointId != endpointId) {
            return ProbeResult.Incompatible("The probe is not bound to this Trakt endpoint", clock.instant())
        }
        // The username must be 1 to 80 characters from letters, digits, dot, underscore or hyphen;
        // null or any other value returns Incompatible without contacting the client.
        val configuredUsername = username
            ?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,80}")) }
            ?: return ProbeResult.Incompatible("Re-enter the encrypted local Trakt username option", clock.instant())
        // Only Unauthorized and Unavailable are failures; any other watching result counts as
        // compatible and advertises the four capabilities below.
        return when (val result = client.watching(configuredUsername)) {
            is TraktWatchingNowResult.Unauthorized -> ProbeResult.Unreachable(
                ServiceFailure(FailureKind.AUTHENTICATION, "Trakt did not accept this public client ID"), clock.instant()
            )
            is TraktWatchingNowResult.Unavailable -> ProbeResult.Unreachable(result.failure, clock.instant())
            else -> ProbeResult.Compatible(
                "Trakt API v2",
                setOf(
                    Capability("watching-now", true, "OAuth-authenticated profile activity"),
                    Capability("trakt.watchlist", true),
                    Capability("trakt.history", true),
                    Capability("trakt.collection", true)
                ),
                clock.instant()
            )
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch =
        SyncBatch(emptyList(), emptySet(), emptyList(), null, clock.instant())

    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
        emit(SearchPage(emptyList(), serviceId, null))
    }

    override suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult {
        // Every action type except ADD and DELETE is rejected here.
        if (action.type !in setOf(ActionType.ADD, ActionType.DELETE)) {
            return rejected(actionId, "Trakt supports add/remove sync actions only")
        }
        val collection = (action.parameters["trakt.collection"] as? ActionValue.Text)?.value
            ?: return rejected(actionId, "Choose Trakt watchlist, history, or collection")
        val kind = (action.parameters["trakt.kind"] as? ActionValue.Text)?.value
            ?: return rejected(actionId, "Choose a Trakt movie or episode")
        if (collection !in setOf("watchlist", "history", "collection") || kind !in setOf("movie", "episode")) {
            return rejected(actionId, "The Trakt sync target is invalid")
        }
        // Keeps only numeric, positive ids, in trakt, tmdb, tvdb order; for example tmdb 550 with
        // trakt 0 yields just {tmdb=550}, and text values are ignored.
        val ids = listOf("trakt", "tmdb", "tvdb").mapNotNull { source ->
            (action.parameters["trakt.id.$source"] as? ActionValue.Number)?.value?.takeIf { it > 0L }?.let {
                source to it
            }
        }.toMap()
        if (ids.isEmpty()) return rejected(actionId, "A Trakt sync action needs a stable media identifier")
        val plural = if (kind == "movie") "movies" else "episodes"
        // Ids are Longs and names come from the fixed list, so they are written unquoted and
        // unescaped; movie with {tmdb=550} gives {"movies":[{"ids":{"tmdb":550}}]}.
        val body = """{"$plural":[{"ids":{${ids.entries.joinToString(",") { (name, value) ->
            "\"$name\":$value"
        }}}}]}"""
        return try {
            // The flag is true only for DELETE, so ADD and DELETE share one call.
            client.sync(collection, action.type == ActionType.DELETE, body)
            ActionResult(actionId, ActionOutcome.COMPLETED, clock.instant(), null, null)
        } catch (error: DiscoveryServiceException) {
            ActionResult(actionId, ActionOutcome.FAILED, clock.instant(), null, error.failure)
        } catch (_: IllegalArgumentException) {
            rejected(actionId, "The Trakt sync action was invalid")
        }
    }

    /**
     * Every rejection uses the UNSUPPORTED failure kind with the given message.
     */
    private fun rejected(actionId: ActionId, message: String) = ActionResult(
        actionId, ActionOutcome.REJECTED, clock.instant(), null,
        ServiceFailure(FailureKind.UNSUPPORTED, message)
    )
}
