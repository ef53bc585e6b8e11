/*
 * Combines many repository roles over one service registry and sets of provider sources, with an
 * optional Room presentation cache in front of entity reads. Shared state is a lazily built mutex
 * per service and item kind, a cache write epoch counter and a volatile map of configuration
 * generations per service. Refreshes run under the matching mutexes taken in a fixed order. The
 * epoch and generation guards throw CancellationException when the value a caller captured earlier
 * no longer matches. Entity reads take the cache's first emission and otherwise query the sources
 * on the IO dispatcher.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One object serves every listed repository interface. Artwork, management and download sources
 * default to empty lists, and queue capability state defaults to a registry backed by a new
 * indexer block store.
 */
class IntegratedRepositories(
    private val registry: ServiceRegistry,
    private val probeSources: List<ProviderProbeSource>,
    private val entitySources: List<ProviderEntitySource>,
    private val eventSources: List<ProviderEventSource>,
    private val artworkSources: List<ProviderArtworkSource> = emptyList(),
    private val actions: List<ProviderActionHandler>,
    private val arrManagementSources: List<ArrMediaManagementSource> = emptyList(),
    private val downloadClientSources: List<DownloadClientSource> = emptyList(),
    private val downloadQueueSources: List<DownloadQueueSource> = emptyList(),
    private val downloadQueueCapabilityState: DownloadQueueCapabilityState =
        DownloadQueueCapabilityRegistry(DownloadQueueIndexerBlockStore()),
    private val actionCompletionObserver: ActionCompletionObserver = noopActionCompletionObserver,
    private val watchingNowPreferenceStore: WatchingNowPreferenceStore? = null,
    private val libraryPreferenceStore: LibraryPreferenceStore? = null,
    private val libraryScopeId: String,
    presentationCacheStore: RoomPresentationCacheStore? = null,
    private val now: () -> Instant,
    private val httpClient: HttpClient? = null,
    private val onAccessFailure: suspend (ServiceId) -> Unit = {},
) : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository, SearchRepository,
    DownloadClientRepository, ArrManagementRepository, BackgroundSyncRunner, WatchingNowLibrarySource,
    ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {

    // When this is null, readEntities goes straight to the provider sources.
    private val presentationCache: RoomPresentationCacheStore? = presentationCacheStore
    private val entityRefreshLocks = ConcurrentHashMap<Pair<ServiceId, ItemKind>, Mutex>()
    // Read by ensureCacheWriteEpoch; a caller captures it before a slow fetch and checks it again
    // before writing.
    private val cacheWriteEpoch = AtomicLong()

    // The map is replaced as a whole rather than mutated, so volatile is enough for other threads
    // to see the latest snapshot.
    @Volatile
    private var configurationGenerations = emptyMap<ServiceId, String>()

    // Each service with a recorded generation maps to its kind's detail facets minus PROBE. An
    // unknown service, a missing configuration or an empty remainder falls back to SERVICE_DATA.
    private fun cacheInvalidationTargets(): Map<ServiceId, Set<ForegroundFacet>> =
        configurationGenerations.mapValues { (serviceId, _) ->
            val service = registry.services.value[serviceId]
            service?.configuration?.kind
                ?.let(::serviceDetailFacets)
                ?.minus(ForegroundFacet.PROBE)
                ?.takeIf(Set<ForegroundFacet>::isNotEmpty)
                ?: setOf(ForegroundFacet.SERVICE_DATA)
        }

    // A service with no recorded generation is treated as not yet configured and fails the
    // refresh.
    private fun requireConfigurationGeneration(serviceId: ServiceId): String =
        configurationGenerations[serviceId]
            ?: throw ForegroundRefreshFailure("The saved service configuration is not ready")

    // For example, a caller that captured epoch 3 is stopped here if maintenance has since moved
    // the counter to 4.
    private fun ensureCacheWriteEpoch(expected: Long) {
        if (cacheWriteEpoch.get() != expected) {
            throw CancellationException("Encrypted cache maintenance fenced an older response")
        }
    }

    // A service removed from the map also fails this check, because null never equals the expected
    // string.
    private fun ensureConfigurationGeneration(serviceId: ServiceId, expected: String) {
        if (configurationGenerations[serviceId] != expected) {
            throw CancellationException("Service configuration generation changed")
        }
    }

    private suspend fun <T> withEntityRefreshLocks(
        serviceId: ServiceId,
        scope: SyncScope,
        block: suspend () -> T,
    ): T {
        // Full and Attention lock every kind in ordinal order, and Kinds is sorted the same way.
        // All callers therefore lock in one order, and two refreshes with overlapping kinds cannot
        // each hold a lock the other waits for.
        val kinds = when (scope) {
            SyncScope.Full, SyncScope.Attention -> ItemKind.entries
            is SyncScope.Item -> listOf(scope.ref.kind)
            is SyncScope.Kinds -> scope.kinds.sortedBy(ItemKind::ordinal)
        }.distinct()
        // computeIfAbsent makes concurrent callers share one mutex per service and kind pair.
        val locks = kinds.map { kind ->
            entityRefreshLocks.computeIfAbsent(serviceId to kind) { Mutex() }
        }
        // Locks are taken one after another in list order and released in reverse once the block finishes.
        suspend fun acquire(index: Int): T = if (index == locks.size) block() else {
            val mutex = locks[index]
            // Each level holds its mutex while it recurses, so with two kinds the block runs
            // inside both locks, and both are released even if the block throws.
            mutex.withLock { acquire(index + 1) }
        }
        return acquire(0)
    }

    private suspend fun readEntities(
        serviceIds: Set<ServiceId>,
        scope: SyncScope,
    ): List<EntitySnapshot> = presentationCache?.observeEntities(serviceIds, scope)?.first()
        ?: withContext(Dispatchers.IO) {
            // Reached when there is no cache or the cache's first emission is null.
            readEntitiesFromSources(
                serviceIds = serviceIds,
                scope = scope,
                entitySources = entitySources,
                registry = registry,
                now = now,
                httpClient = httpClient,
                onAccessFailure = onAccessFailure,
            )
        }

}
