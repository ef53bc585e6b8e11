package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SearchPage
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.network.EndpointBoundTransport
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ArrServiceAdapter(
    private val connection: ArrConnection,
    transport: EndpointBoundTransport,
    private val clock: Clock = Clock.systemUTC(),
) : ServiceAdapter, TimelineSource {
    val repository = ArrRepository(ArrApiClient(connection, transport, clock))
    private val cachedReleases = ConcurrentHashMap<String, CachedRelease>()
    private val cachedManualImports = ConcurrentHashMap<String, CachedManualImport>()
    @Volatile private var negotiatedCapabilities: Set<Capability> = emptySet()
    override val serviceId: ServiceId = connection.serviceId
    override suspend fun probe(context: RequestContext): ProbeResult {
        val observedAt = clock.instant()
        // A context for another service or endpoint is rejected before any network call, so one
        // adapter never probes with credentials meant for another endpoint.
        if (
            context.serviceId != serviceId ||
                context.endpointId != connection.endpointId
        ) {
            return ProbeResult.Incompatible(
                message = "Probe context is not bound to this Arr endpoint",
                observedAt = observedAt,
            )
        }

        // Any failure from the status call is reported as unreachable, so a transport error never
        // caches capabilities.
        return when (val status = repository.api.systemStatus()) {
            is ArrApiResult.Failure -> ProbeResult.Unreachable(status.failure, observedAt)
            is ArrApiResult.Success -> {
                val version = status.value.version.trim()
                val major = status.value.numericMajorVersion
                when {
                    // Identity is checked before version, so a wrong application is reported as
                    // such even when its version parses.
                    !status.value.identifies(
                        connection.product
                    ) -> {
                        ProbeResult.Incompatible(
                            "Endpoint did not report the expected ${connection.product.canonicalAppName} " +
                                "application identity",
                            observedAt,
                        )
                    }
                    // A blank version string or one without a numeric major is treated as
                    // incompatible, because capabilities are derived from the major number.
                    version.isBlank() || major == null -> {
                        ProbeResult.Incompatible(
                            "Endpoint did not report a valid " +
                                "${connection.product.canonicalAppName} numeric version",
                            observedAt,
                        )
                    }
                    else -> {
                        val capabilities = capabilities(version, major)
                        // Capabilities are replaced only on a compatible probe, and the volatile
                        // write lets other coroutines read the latest set without locking.
                        negotiatedCapabilities = capabilities
                        ProbeResult.Compatible(version, capabilities, observedAt)
                    }
                }
            }
        }
    }

    override suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch {
        val now = clock.instant()
        val snapshots =
            when (scope) {
                SyncScope.Full -> refreshFull()
                // The attention scope is built from the queue only, stamped with the same instant
                // as the batch.
                SyncScope.Attention -> allQueue().map { it.toSnapshot(now) }
                is SyncScope.Item -> refreshItem(scope.ref, now)
                is SyncScope.Kinds -> refreshKinds(scope.kinds, now)
            }
        // Only full and single-item refreshes carry timeline events; attention and kind scopes
        // return entities alone.
        val events =
            when (scope) {
                SyncScope.Full -> serverHistory(now)
                is SyncScope.Item -> timelineFor(scope.ref, cursor?.opaqueValue, now).events
                SyncScope.Attention,
                is SyncScope.Kinds -> emptyList()
            }
        // Removals are never reported and no cursor is returned, so each call is a complete
        // snapshot for its scope.
        return SyncBatch(
            entities = snapshots,
            removedRefs = emptySet(),
            timelineEvents = events,
            nextCursor = null,
            observedAt = now,
        )
    }

    override fun search(query: SearchQuery): Flow<SearchPage> = flow {
    }

    private companion object {
        const val MAX_CACHED_MANUAL_IMPORTS = 500
        const val MAX_CACHED_RELEASES = 500
        const val MAX_HISTORY_PAGES = 100
        const val MAX_PAGE_SIZE = 1000
        const val MAX_QUEUE_PAGES = 100
        /**
         * Cached releases expire after five minutes and manual imports after fifteen; each map is
         * capped at 500 entries.
         */
        val RELEASE_TTL: Duration = Duration.ofMinutes(5)
        val MANUAL_IMPORT_TTL: Duration = Duration.ofMinutes(15)
    }
}
