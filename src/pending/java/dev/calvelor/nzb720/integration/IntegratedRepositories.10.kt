/*
 * Puts many repository interfaces behind one object that holds the active configured services,
 * each with a generation string and an HTTP client, plus mutexes, revision flows and
 * background-update state. The shown applyCachePolicy runs cache maintenance on the IO dispatcher
 * under the persistence mutex, then passes any invalidated facets to the foreground coordinator.
 * Only after the lock is released, and only for a Complete result, does it clear artwork memory,
 * bump both revisions and refresh the widget. The lateinit fields it reads must be set before it
 * is called, or Kotlin throws UninitializedPropertyAccessException.
 */
package dev.calvelor.nzb720.integration

import android.content.Context
import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.storage.SqliteEncryptedCacheMaintenance
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.settings.CacheMaintenanceResult
import dev.calvelor.nzb720.features.settings.CacheSettings
import dev.calvelor.nzb720.features.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicLong

class IntegratedRepositories(
    private val context: Context,
    private val settings: SettingsStore,
    auth: Nzb720AuthRepository,
    private val buildHttp: (TlsPolicy, Boolean, Boolean) -> HttpAdapterClient,
    private val core: CoreStorage,
    restoredOwner: dev.calvelor.nzb720.core.adapter.UpdateOwner? = null,
) : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository,
    SearchRepository, DownloadClientRepository, ArrManagementRepository, BackgroundSyncRunner, WatchingNowLibrarySource,
    ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {
    private class GenerationConflict : RuntimeException()
    /**
     * Ties a service definition to the generation string and HTTP client built for it, so one
     * entry carries everything needed to address that service.
     */
    private data class ServiceInstance(
        val service: ServiceDefinition,
        val generation: String,
        val http: HttpAdapterClient,
    )
    @Volatile private var current = emptyList<ServiceInstance>()
    @Volatile private var libraryArtworkLoader: LibraryArtworkLoader? = null
    @Volatile private var client: AndroidHttpAdapterClient? = null
    /**
     * Three separate locks, so mutation, restore and persistence work do not wait on one another
     * unless the code takes more than one.
     */
    private val mutationMutex = Mutex()
    private val restoreMutex = Mutex()
    private val persistenceMutex = Mutex()
    @Volatile internal lateinit var configurationGenerations: Map<ServiceId, String>
    /**
     * Counts cache write rounds; it only moves up, through incrementAndGet.
     */
    private val cacheWriteEpoch = AtomicLong()
    @Volatile private var libraryStateNotice: String? = null
    @Volatile private var activeOwner: UpdateOwner? = null
    /**
     * Null means no replacement list is held.
     */
    @Volatile private var pendingReplacement: List<ServiceInstance>? = null
    private lateinit var cacheMaintenance: SqliteEncryptedCacheMaintenance
    @Volatile private var backgroundCatalog: ServiceUpdateCatalog =
        ServiceUpdateCatalog(emptyList(), UpdateDefaultProfiles.balanced)
    private val backgroundOwners = BackgroundUpdateOwners()
    private val backgroundSerialSource = AtomicLong()
    @Volatile private var backgroundGeneration: BackgroundGeneration? = null
    /**
     * Starts as true, so the app counts as resumed until something sets it otherwise.
     */
    private val applicationResumed = MutableStateFlow(true)
    private lateinit var entityRevision: MutableStateFlow<Long>
    private lateinit var timelineRevision: MutableStateFlow<Long>
    internal lateinit var timelineInvalidations: Flow<Unit>
    internal lateinit var libraryInvalidations: Flow<Unit>
    private val nextLibraryRevalidation = AtomicLong(1)
    /**
     * The gate starts closed.
     */
    @Volatile private var libraryRevalidationGateOpen = false
    @Volatile private var activeLibraryNavigationGeneration: Long? = null
    private val libraryRevalidationGateClosures = ArrayDeque<Long>()
    private val libraryNavigationClosures = ArrayDeque<Long>()
    @Volatile private var libraryRevalidationExecution: LibraryRevalidationExecution? = null
    @Volatile private var preparedArrStartup: ArrStartupExecution? = null
    @Volatile private var foregroundCoordinator: ForegroundRefreshCoordinator? = null
    private val genericPagers = LazyAccessorCache<ServiceId, GenericActivityPager>(4)

    /**
     * Returns the maintenance result whether or not it completed; the in-memory refreshes happen
     * only for Complete.
     */
    suspend fun applyCachePolicy(cache: CacheSettings): CacheMaintenanceResult {
        val execution = persistenceMutex.withLock {
            val execution = withContext(Dispatchers.IO) {
                // Each time applyDetailed invokes the lambda, cacheWriteEpoch goes up by one.
                cacheMaintenance.applyDetailed(cache) { cacheWriteEpoch.incrementAndGet() }
            }
            val targets = toForegroundTargets(execution.invalidatedFacets)
            if (targets.isNotEmpty()) {
                // With no coordinator set, the invalidation is skipped without error.
                foregroundCoordinator?.invalidate(targets, configurationGenerations)
            }
            execution
        }
        // Memory, revision and widget refreshes run after the persistence lock is released.
        if (execution.result is CacheMaintenanceResult.Complete) {
            resolvedArtworkLoader.clearMemory()
            // A StateFlow emits only a changed value, so incrementing guarantees collectors are
            // notified, for example 7 becomes 8.
            entityRevision.value += 1
            timelineRevision.value += 1
            updateWidget()
        }
        return execution.result
    }
}
