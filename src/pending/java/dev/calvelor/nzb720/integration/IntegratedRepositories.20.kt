package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.storage.SqliteEncryptedCacheMaintenance
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.settings.CacheMaintenanceResult
import dev.calvelor.nzb720.features.settings.SettingsStore
import dev.calvelor.nzb720.integration.migration.toPresentationRecordOrNull
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IntegratedRepositories private constructor(
    private val settings: SettingsStore,
    private val cacheMaintenance: SqliteEncryptedCacheMaintenance,
    private val presentationCache: RoomPresentationCacheStore?,
) : LibraryRepository,
    TimelineRepository,
    ActionRepository,
    DashboardRepository,
    SearchRepository,
    DownloadClientRepository,
    ArrManagementRepository,
    BackgroundSyncRunner,
    WatchingNowLibrarySource,
    ArrLibraryPreferenceRepository,
    ArrLibraryRevalidator,
    ArrLibraryArtworkRepository {
    @Volatile
    private var foregroundCoordinator: ForegroundRefreshCoordinator? = null
    private val persistenceMutex = Mutex()
    private val cacheWriteEpoch = AtomicLong()
    @Volatile
    internal var configurationGenerations: Map<ServiceId, String> = emptyMap()
        private set

    internal val entityRevision = MutableStateFlow(0L)
    internal val timelineRevision = MutableStateFlow(0L)

    // Writes a sync batch to the cache under the persistence mutex, publishes its
    // presentation records and then runs cache maintenance.
    private suspend fun persist(
        batch: SyncBatch,
        serviceId: ServiceId,
        generation: String,
        cacheEpoch: Long,
    ): RepositoryDelta =
        persistenceMutex.withLock {
            // Both checks run under the mutex and before anything is written, so a stale batch
            // leaves the cache untouched.
            ensureConfigurationGeneration(serviceId, generation)
            ensureCacheWriteEpoch(cacheEpoch)
            val delta =
                withContext(Dispatchers.IO) {
                    cache.applySyncBatch(batch, serviceId)
                }
            publishPresentationBatch(batch, serviceId)
            val maintenance =
                withContext(Dispatchers.IO) {
                    val policy = settings.settings.value.cache
                    cacheMaintenance.applyDetailed(policy) {
                        // The callback advances cacheWriteEpoch, so an epoch captured before this
                        // pass no longer matches it.
                        cacheWriteEpoch.incrementAndGet()
                    }
                }
            // After a completed pass, cached artwork in memory is dropped and both revisions
            // advance so observers reload. These read-then-write bumps are serialised by
            // persistenceMutex.
            if (maintenance.result is CacheMaintenanceResult.Complete) {
                getResolvedArtworkLoader().clearMemory()
                entityRevision.value = entityRevision.value + 1L
                timelineRevision.value = timelineRevision.value + 1L
                updateWidget()
            }
            if (maintenance.invalidatedFacets.isNotEmpty()) {
                foregroundCoordinator?.launchInvalidation(
                    targets = maintenance.invalidatedFacets.toForegroundTargets(),
                    generations = configurationGenerations,
                )
                // Eviction removed cached facets, so this refresh is ended as a coroutine
                // cancellation rather than returning a delta; the mutex is still released. The
                // invalidation is launched first, and is skipped when no foreground coordinator is
                // set.
                throw CancellationException(
                    "Cache eviction fenced this refresh before freshness could advance",
                )
            }
            delta
        }

    private suspend fun publishPresentationBatch(
        batch: SyncBatch,
        serviceId: ServiceId,
    ) {
        // Publication is skipped when there is no presentation cache or it has no generation for
        // this service.
        val cache = presentationCache ?: return
        val generation = cache.configurationGeneration(serviceId) ?: return
        try {
            // Records that fail conversion are dropped before chunking. For example, 450 converted
            // upserts are published as chunks of 200, 200 and 50.
            batch.upserts
                .mapNotNull { it.toPresentationRecordOrNull() }
                .chunked(200)
                .forEach { chunk ->
                    cache.publishEntityChunk(
                        serviceId = serviceId,
                        configurationGeneration = generation,
                        entities = chunk,
                    )
                }
            batch.timelineEvents
                .mapNotNull { it.toPresentationRecordOrNull() }
                .chunked(200)
                .forEach { chunk ->
                    cache.publishTimelineChunk(
                        serviceId = serviceId,
                        configurationGeneration = generation,
                        events = chunk,
                    )
                }
        } catch (error: CancellationException) {
            // Cancellation is rethrown as is, so it is never reported as a publication failure.
            throw error
        } catch (error: Exception) {
            // The original exception is not attached as the cause.
            throw ForegroundRefreshFailure("Cached presentation publication failed")
        }
    }
}
