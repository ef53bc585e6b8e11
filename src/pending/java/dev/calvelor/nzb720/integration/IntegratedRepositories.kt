package dev.calvelor.nzb720.integration

import android.content.Context
import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.storage.SqliteEncryptedCacheMaintenance
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.core.storage.SqliteLocalActionStore
import dev.calvelor.nzb720.core.storage.SqliteTimelineStore
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.settings.SettingsStore
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetUpdater
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class IntegratedRepositories(
    private val context: Context,
    internal val configurations: EncryptedServiceConfigurationStore,
    internal val registry: ServiceRegistry,
    internal val entities: SqliteEntityStore,
    internal val timelines: SqliteTimelineStore,
    internal val localActions: SqliteLocalActionStore,
    private val settings: SettingsStore,
    private val cacheMaintenance: SqliteEncryptedCacheMaintenance,
    private val widgetUpdater: UpcomingMediaWidgetUpdater,
    artworkLoader: LibraryArtworkLoader? = null,
    private val presentationCache: RoomPresentationCacheStore? = null,
    private val clock: Clock = Clock.systemUTC(),
    artworkLoaderProvider: (() -> LibraryArtworkLoader)? = null,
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

    internal val entityRevision = MutableStateFlow(0L)
    internal val timelineRevision = MutableStateFlow(0L)
    private val timelineRefreshes = TimelineRefreshGenerationTracker()
    private val persistenceMutex = Mutex()

    /**
     * One mutex per service and item kind pair, so different pairs never share a lock.
     */
    private val entityRefreshLocks = ConcurrentHashMap<Pair<ServiceId, ItemKind>, Mutex>()
    private val cacheWriteEpoch = AtomicLong(0L)

    private val artworkEpochProxy = MutableStateFlow(0L)

    /**
     * Built on first use, under a lock, so the provider runs at most once. An injected loader wins
     * over the provider. If both are null, the first artwork call throws IllegalArgumentException.
     * The loader gets the generations current at creation time.
     */
    private val resolvedArtworkLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        (artworkLoader ?: requireNotNull(artworkLoaderProvider) { "An artwork loader is required" }.invoke())
            .also { it.updateGenerations(configurationGenerations) }
    }

    @Volatile
    internal var configurationGenerations: Map<ServiceId, String> = emptyMap()

    /**
     * Changes only when retryArtwork or loadArtwork runs, so it can lag the loader's own epoch
     * between those calls.
     */
    override val artworkEpoch: StateFlow<Long>
        get() = artworkEpochProxy

    override fun retryArtwork() {
        resolvedArtworkLoader.retryFailures()
        // Copies the epoch after the retry so observers see a change caused by clearing failures.
        artworkEpochProxy.value = resolvedArtworkLoader.epoch.value
    }

    override suspend fun loadArtwork(
        serviceId: ServiceId,
        candidates: ArtworkCandidates,
    ): ByteArray? {
        // Load first and copy the epoch afterwards, so any epoch bump made during the load reaches
        // observers.
        val result = resolvedArtworkLoader.load(serviceId, candidates)
        artworkEpochProxy.value = resolvedArtworkLoader.epoch.value
        return result
    }

    override suspend fun loadArtwork(
        serviceId: ServiceId,
        candidates: ArtworkCandidates,
        remoteItemId: String?,
    ): ByteArray? {
        val result = resolvedArtworkLoader.load(serviceId, candidates, remoteItemId)
        artworkEpochProxy.value = resolvedArtworkLoader.epoch.value
        return result
    }

    /**
     * Null until attached. Volatile so an attach from one thread is seen by refresh calls on
     * another.
     */
    @Volatile
    private var foregroundCoordinator: ForegroundRefreshCoordinator? = null

    fun attachForegroundCoordinator(coordinator: ForegroundRefreshCoordinator) {
        foregroundCoordinator = coordinator
    }

    suspend fun refreshConfiguredService(serviceId: ServiceId): ServiceRefreshOutcome {
        // A service removed since the caller looked it up fails here instead of refreshing stale
        // configuration.
        val service = registry.services.value[serviceId]
            ?: throw ForegroundRefreshFailure("This service is no longer configured")
        val facets = serviceDetailFacets(service.configuration.kind)
        // Read the volatile field once, so the null check and the request use the same
        // coordinator.
        val coordinator = foregroundCoordinator
        // Without a coordinator (or a result from it) every facet is reported as failed.
        val outcomes = coordinator?.request(
            serviceId = serviceId,
            generation = requireConfigurationGeneration(serviceId),
            facets = facets,
            waitForCompletion = true,
            lease = RefreshLease.MANUAL,
        ) ?: facets.associateWith {
            FacetOutcome.Failed("Foreground refresh is unavailable")
        }
        return ServiceRefreshOutcome(
            serviceId,
            service.configuration.canonicalDisplayName,
            outcomes,
            null,
        )
    }

    private companion object {
        /**
         * 55000 ms is 55 seconds.
         */
        private const val AGGREGATE_REFRESH_WAIT_MILLIS = 55000L
        private const val MAX_ADAPTER_SYNC_PAGES = 100
        private const val PRESENTATION_MIGRATION_CHUNK_SIZE = 200

        private val ARR_MANAGEMENT_CAPABILITIES = setOf(
            "tags",
            "quality-profiles",
            "metadata-profiles",
            "language-profiles",
            "custom-formats",
            "root-folders",
            "blocklist",
            "collections",
        )

        internal val ATTENTION_STATES = setOf("missing", "failed", "warning", "error", "queued", "downloading")
    }
}
