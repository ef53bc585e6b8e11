package dev.calvelor.nzb720.integration

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import dev.calvelor.nzb720.background.BackgroundSyncRunResult
import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.storage.LocalActionObservation
import dev.calvelor.nzb720.core.storage.SqliteEncryptedCacheMaintenance
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.core.storage.SqliteLocalActionStore
import dev.calvelor.nzb720.core.storage.SqliteTimelineStore
import dev.calvelor.nzb720.features.dashboard.DashboardCalendarEntry
import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration
import dev.calvelor.nzb720.features.dashboard.DashboardCardKey
import dev.calvelor.nzb720.features.dashboard.DashboardConnectionState
import dev.calvelor.nzb720.features.dashboard.DashboardData
import dev.calvelor.nzb720.features.dashboard.DashboardDownloadState
import dev.calvelor.nzb720.features.dashboard.DashboardQueueSummary
import dev.calvelor.nzb720.features.dashboard.DashboardQuickAction
import dev.calvelor.nzb720.features.dashboard.DashboardRefreshException
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.dashboard.DashboardServiceHealth
import dev.calvelor.nzb720.features.downloads.ClientConnection
import dev.calvelor.nzb720.features.downloads.DownloadClientFamily
import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot
import dev.calvelor.nzb720.features.downloads.DownloadEntry
import dev.calvelor.nzb720.features.downloads.DownloadItemState
import dev.calvelor.nzb720.features.downloads.DownloadLane
import dev.calvelor.nzb720.features.downloads.DownloadOperation
import dev.calvelor.nzb720.features.downloads.DownloadPriority
import dev.calvelor.nzb720.features.downloads.DownloadProgress
import dev.calvelor.nzb720.features.downloads.DownloadProtocol
import dev.calvelor.nzb720.features.downloads.DownloadRefreshResult
import dev.calvelor.nzb720.features.downloads.HistoryCapability
import dev.calvelor.nzb720.features.library.ArrAvailabilityFilter
import dev.calvelor.nzb720.features.library.ArrInteractiveRelease
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryGrouping
import dev.calvelor.nzb720.features.library.ArrLibraryLayout
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferences
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrLibrarySection
import dev.calvelor.nzb720.features.library.ArrLibrarySort
import dev.calvelor.nzb720.features.library.ArrManagedBlocklistItem
import dev.calvelor.nzb720.features.library.ArrManagedCollection
import dev.calvelor.nzb720.features.library.ArrManagedCustomFormat
import dev.calvelor.nzb720.features.library.ArrManagedProfile
import dev.calvelor.nzb720.features.library.ArrManagedQualityProfile
import dev.calvelor.nzb720.features.library.ArrManagedRootFolder
import dev.calvelor.nzb720.features.library.ArrManagedTag
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.library.ArrManagementSnapshot
import dev.calvelor.nzb720.features.library.ArrRefreshTarget
import dev.calvelor.nzb720.features.library.ArrSavedFilter
import dev.calvelor.nzb720.features.monitoring.TautulliInsights
import dev.calvelor.nzb720.features.search.SearchNetworkState
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.search.SearchSource
import dev.calvelor.nzb720.features.settings.CacheMaintenanceResult
import dev.calvelor.nzb720.features.settings.CacheSettings
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.DashboardCard
import dev.calvelor.nzb720.features.settings.DashboardPreferences
import dev.calvelor.nzb720.features.settings.SettingsStore
import dev.calvelor.nzb720.features.settings.normalizeDashboardPreferences
import dev.calvelor.nzb720.features.widget.UpcomingMediaKind
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetItem
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetSnapshot
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetUpdater
import dev.calvelor.nzb720.integration.migration.toPresentationRecordOrNull
import dev.calvelor.nzb720.service.arr.ArrApiResult
import dev.calvelor.nzb720.service.arr.ArrEpisode
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrMovie
import dev.calvelor.nzb720.service.arr.ArrRefreshException
import dev.calvelor.nzb720.service.arr.ArrRepository
import dev.calvelor.nzb720.service.arr.ArrSeries
import dev.calvelor.nzb720.service.arr.ArrServiceAdapter
import dev.calvelor.nzb720.service.arr.applyMovieTagChanges
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrProfileType
import dev.calvelor.nzb720.service.media.SeerrAdapter
import dev.calvelor.nzb720.service.media.SeerrMedia
import dev.calvelor.nzb720.service.media.SeerrMediaType
import dev.calvelor.nzb720.service.media.SeerrRequest
import dev.calvelor.nzb720.service.media.SeerrRequestDraft
import dev.calvelor.nzb720.service.media.SeerrRequestOptions
import dev.calvelor.nzb720.service.media.SeerrSeason
import dev.calvelor.nzb720.service.media.TautulliAdapter
import java.time.Clock
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Either artworkLoader or artworkLoaderProvider must be supplied. Neither is checked here; the
 * first artwork call resolves the lazy loader and fails with IllegalArgumentException if both are
 * null. presentationCache is optional: when it is null, observers fall back to reading the
 * encrypted stores on every revision bump, and publishPresentationBatch does nothing. The clock
 * stamps action results, sync batches and widget snapshots, and it decides which widget items
 * already lie in the past.
 */
class IntegratedRepositories internal constructor(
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

    /**
     * This is a change counter, not a count of anything. Each increment makes every combine-based
     * entity observer read the encrypted store again, and mapLatest cancels a read still running
     * from the previous value.
     */
    internal val entityRevision = MutableStateFlow(0L)
    /**
     * This is the timeline counterpart of entityRevision. It is bumped after timeline pages are
     * written, after every executed action whose local record changed, and after cache maintenance
     * or clearing.
     */
    internal val timelineRevision = MutableStateFlow(0L)
    /**
     * Each per-item timeline page fetch in refresh(ref, page) is prepared, then accepted or
     * aborted through this tracker, and replaceConfigurations hands it the new generations.
     */
    private val timelineRefreshes = TimelineRefreshGenerationTracker()
    /**
     * This lock serializes the registry swap, every write to the encrypted stores, presentation
     * publication and cache maintenance. A kotlinx Mutex is not reentrant, so code already holding
     * it must not call applyCachePolicy or anything else that locks it again. That is why persist
     * runs maintenance inline rather than through applyCachePolicy, and why refresh(ref, page)
     * calls applyCachePolicy only after its withLock block ends.
     */
    private val persistenceMutex = Mutex()

    /**
     * Holds one mutex per (service, item kind) pair. withEntityRefreshLocks creates them on
     * demand, and replaceConfigurations drops those of services that no longer have a generation.
     */
    private val entityRefreshLocks = ConcurrentHashMap<Pair<ServiceId, ItemKind>, Mutex>()
    /**
     * Both cache maintenance (through its callback) and clearCache advance this counter.
     * refreshFromAdapter records it before taking its locks and checks it again before every
     * write. For example, if a refresh starts at epoch 4 and a cache clear moves it to 5, the next
     * check throws CancellationException and the older response is never written.
     */
    private val cacheWriteEpoch = AtomicLong(0L)

    /**
     * Holds the loader's epoch as last copied after a load or retry. artworkEpoch exposes this
     * proxy, so observing it never forces the lazy loader to be created.
     */
    private val artworkEpochProxy = MutableStateFlow(0L)

    /**
     * The loader is built once, on first use, from the direct argument or else the provider, and
     * is then handed the current generations. The handover matters because replaceConfigurations
     * pushes generations to the loader only once this delegate is initialized, so a loader created
     * later would otherwise start without them.
     */
    private val resolvedArtworkLoaderDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        (artworkLoader ?: requireNotNull(artworkLoaderProvider) { "An artwork loader is required" }.invoke())
            .also { it.updateGenerations(configurationGenerations) }
    }
    /**
     * The delegate object is kept in its own field so that isInitialized can be asked without
     * triggering creation.
     */
    private val resolvedArtworkLoader by resolvedArtworkLoaderDelegate

    /**
     * Maps each configured service to its opaque generation string. The whole map is replaced by
     * replaceConfigurations, and it is never edited in place, so a reader on another thread sees
     * either the old map or the new one. A missing entry means the service is not ready, and any
     * change of the value fences refreshes that started under the old one.
     */
    @Volatile
    internal var configurationGenerations: Map<ServiceId, String> = emptyMap()

    /**
     * This is a read-only view of the proxy. It changes only when a load or retry copies the
     * loader's epoch into it.
     */
    override val artworkEpoch: StateFlow<Long>
        get() = artworkEpochProxy

    /**
     * The epoch is copied after the retry so that artwork observers notice the reset failures and
     * request their images again.
     */
    override fun retryArtwork() {
        resolvedArtworkLoader.retryFailures()
        artworkEpochProxy.value = resolvedArtworkLoader.epoch.value
    }

    /**
     * Emits true only when the active network has validated internet access, and false otherwise,
     * including when no ConnectivityManager exists. No null is emitted by this mapping.
     */
    override fun observeArtworkConnectivity(): Flow<Boolean?> =
        platformNetworkState(context).map { it == SearchNetworkState.ONLINE }

    override suspend fun loadArtwork(
        serviceId: ServiceId,
        candidates: ArtworkCandidates,
    ): ByteArray? {
        // After each load, the loader's epoch, whatever the load left it at, is copied into the
        // proxy so that observers of artworkEpoch follow it.
        val result = resolvedArtworkLoader.load(serviceId, candidates)
        artworkEpochProxy.value = resolvedArtworkLoader.epoch.value
        return result
    }

    override suspend fun loadArtwork(
        serviceId: ServiceId,
        candidates: ArtworkCandidates,
        remoteItemId: RemoteId,
    ): ByteArray? {
        // The remote item id is passed on as its raw string value. Otherwise this behaves exactly
        // like the two-argument overload, including the epoch copy.
        val result = resolvedArtworkLoader.load(serviceId, candidates, remoteItemId.value)
        artworkEpochProxy.value = resolvedArtworkLoader.epoch.value
        return result
    }

    /**
     * Stays null until attachForegroundCoordinator runs. Each caller handles the null case in its
     * own way: refreshConfiguredService reports every facet as failed, revalidateLibrary does
     * nothing, and the dashboard, library and download refreshes return failures.
     */
    @Volatile
    private var foregroundCoordinator: ForegroundRefreshCoordinator? = null

    /**
     * Runs once the stored configuration has loaded at startup: observers re-read the cached rows
     * for the now known services and the widget is rebuilt from them, before any network refresh.
     */
    suspend fun restoreCachedPresentation() {
        // Bumping both counters makes every observer re-read the cache even though no row changed.
        // The registry may now know services whose rows had been filtered out until now.
        entityRevision.value += 1
        timelineRevision.value += 1
        updateWidget()
    }

    /**
     * Only the latest coordinator is kept. Calls already in flight keep the instance they read,
     * because each method copies the volatile field into a local or uses it once.
     */
    fun attachForegroundCoordinator(coordinator: ForegroundRefreshCoordinator) {
        foregroundCoordinator = coordinator
    }

    suspend fun refreshConfiguredService(serviceId: ServiceId): ServiceRefreshOutcome {
        val service = registry.services.value[serviceId]
            ?: throw ForegroundRefreshFailure("This service is no longer configured")
        // The facets come from the service kind. For example, Radarr gets PROBE, LIBRARY_MOVIES,
        // QUEUE and CALENDAR, while a kind whose foreground set is only PROBE gets PROBE plus
        // SERVICE_DATA. A service that has no generation yet makes requireConfigurationGeneration
        // throw ForegroundRefreshFailure before any request is made.
        val facets = serviceDetailFacets(service.configuration.kind)
        val coordinator = foregroundCoordinator
        // Without a coordinator (or a result from it) every facet is reported as failed.
        val outcomes = coordinator?.request(
            serviceId = serviceId,
            generation = requireConfigurationGeneration(serviceId),
            facets = facets,
            lease = RefreshLease.MANUAL,
        ) ?: facets.associateWith {
            FacetOutcome.Failed("Foreground refresh is unavailable")
        }
        return ServiceRefreshOutcome(
            serviceId,
            service.configuration.canonicalDisplayName,
            outcomes,
        )
    }

        /**
         * New services and generations replace the old ones as one step under persistenceMutex, so
         * no persist or reconcile can run between the registry swap and the generation change. Any
         * refresh that captured an older generation fails its next ensureConfigurationGeneration
         * check.
         */
        suspend fun replaceConfigurations(
        services: List<ConfiguredService>,
        generations: Map<ServiceId, String>,
    ) {
        // The registry swap and the generation bookkeeping happen under the persistence lock.
        persistenceMutex.withLock {
            registry.replace(services)
            configurationGenerations = generations.toMap()
            timelineRefreshes.replaceGenerations(generations)
            // Generations are pushed only to a loader that already exists; a loader created later
            // receives them in its lazy initializer instead.
            if (resolvedArtworkLoaderDelegate.isInitialized()) {
                resolvedArtworkLoader.updateGenerations(generations)
            }
        }

        // This runs outside the persistence lock, on the concurrent map's key view. Locks of
        // services without a new generation are removed, and a later refresh of such a service
        // would create new ones.
        entityRefreshLocks.keys.removeAll { (serviceId, _) -> serviceId !in generations }
    }

        /**
         * This is fire-and-forget: the coordinator launches each service's refresh and nothing is
         * awaited. When no coordinator is attached, the safe call skips its arguments, so
         * facetsFor is not evaluated and no error reaches the caller. The return@forEach inside
         * the argument list moves on to the next service.
         */
        override fun revalidateLibrary(
        serviceIds: Set<ServiceId>,
        target: ArrRefreshTarget,
        force: Boolean,
    ) {
        serviceIds.forEach { serviceId ->
            // Services without a known configuration generation are skipped.
            foregroundCoordinator?.launch(
                serviceId = serviceId,
                generation = configurationGenerations[serviceId] ?: return@forEach,
                facets = facetsFor(serviceId, target),
                force = force,
            )
        }
    }

    /**
     * coroutineScope makes this method wait for all work started by collectServiceFailures. All
     * failure messages are then joined by newlines into one IllegalStateException, which is
     * returned as Result.failure, while cancellation is rethrown rather than wrapped.
     */
    override suspend fun awaitLibraryRevalidation(
        serviceIds: Set<ServiceId>,
        target: ArrRefreshTarget,
        force: Boolean,
    ): Result<Unit> {
        return try {
            val coordinator = checkNotNull(foregroundCoordinator) { "Library refresh is unavailable" }
            coroutineScope {
                collectServiceFailures(
                    serviceIds = serviceIds,
                    repositories = this@IntegratedRepositories,
                    target = target,
                    force = force,
                    coordinator = coordinator,
                )
            }.takeIf(List<String>::isNotEmpty)?.let { messages -> error(messages.joinToString("\n")) }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Always contains PROBE plus exactly one data facet. For example, a Sonarr service with target
     * LIBRARY yields {PROBE, LIBRARY_SERIES_EPISODES}, and any service with target QUEUE yields
     * {PROBE, QUEUE}. For LIBRARY on a non-Arr kind, libraryFacet throws.
     */
    internal fun facetsFor(id: ServiceId, target: ArrRefreshTarget): Set<ForegroundFacet> = setOf(
        ForegroundFacet.PROBE,
        when (target) {
            ArrRefreshTarget.LIBRARY -> libraryFacet(id)
            ArrRefreshTarget.QUEUE -> ForegroundFacet.QUEUE
            ArrRefreshTarget.CALENDAR -> ForegroundFacet.CALENDAR
        },
    )

    // Each Arr kind refreshes only the library facet of its own item kinds.
    private fun libraryFacet(id: ServiceId): ForegroundFacet =
        when (registry.services.value[id]?.configuration?.kind) {
            ServiceKind.RADARR -> ForegroundFacet.LIBRARY_MOVIES
            ServiceKind.SONARR -> ForegroundFacet.LIBRARY_SERIES_EPISODES
            ServiceKind.LIDARR -> ForegroundFacet.LIBRARY_MUSIC
            ServiceKind.READARR -> ForegroundFacet.LIBRARY_BOOKS
            else -> error("The selected service does not expose an Arr library")
        }

    /**
     * Maps one facet onto one sync scope and runs it, turning any non-cancellation exception into
     * a ForegroundRefreshFailure whose text has passed the feedback filter.
     */
    internal suspend fun executeForegroundFacet(serviceId: ServiceId, facet: ForegroundFacet): Result<Unit> =
        try { when (facet) {
            // force makes the probe contact the service again rather than reuse an earlier
            // result.
            ForegroundFacet.PROBE -> when (val result = registry.negotiate(serviceId, force = true)) {
                is ProbeResult.Compatible -> Unit
                is ProbeResult.Incompatible -> throw ForegroundRefreshFailure(result.reason)
                is ProbeResult.Unreachable -> throw ForegroundRefreshFailure(result.failure.safeMessage)
            }
            ForegroundFacet.LIBRARY_MOVIES -> refreshForegroundData(serviceId, SyncScope.Kinds(setOf(ItemKind.MOVIE)))
            ForegroundFacet.LIBRARY_SERIES_EPISODES -> refreshForegroundData(
                serviceId,
                SyncScope.Kinds(setOf(ItemKind.SERIES, ItemKind.EPISODE)),
            )
            ForegroundFacet.LIBRARY_MUSIC -> refreshForegroundData(
                serviceId,
                SyncScope.Kinds(setOf(ItemKind.ARTIST, ItemKind.ALBUM)),
            )
            ForegroundFacet.LIBRARY_BOOKS -> refreshForegroundData(
                serviceId,
                SyncScope.Kinds(setOf(ItemKind.AUTHOR, ItemKind.BOOK)),
            )
            ForegroundFacet.QUEUE -> refreshForegroundData(serviceId, SyncScope.Kinds(setOf(ItemKind.DOWNLOAD)))
            // CALENDAR asks for exactly MOVIE, SERIES and EPISODE. refreshFromAdapter recognizes
            // that combination as the calendar scope and skips reconciliation, so a partial
            // calendar window does not delete library items it left out.
            ForegroundFacet.CALENDAR -> refreshForegroundData(
                serviceId,
                SyncScope.Kinds(setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE)),
            )
            // SERVICE_DATA refreshes every kind with full reconciliation, which gives services
            // without a dedicated library facet a complete refresh.
            ForegroundFacet.SERVICE_DATA -> refreshForegroundData(serviceId, SyncScope.Full)
        }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.asForegroundRefreshFailure())
        }

    /**
     * No negotiation happens here; within the foreground facets, probing is its own PROBE facet.
     * The generation is read before the adapter is looked up, so a configuration swap during the
     * refresh is caught by the fences in refreshFromAdapter.
     */
    private suspend fun refreshForegroundData(serviceId: ServiceId, scope: SyncScope) {
        val configurationGeneration = requireConfigurationGeneration(serviceId)
        val adapter = registry.adapter(serviceId)
            ?: throw ForegroundRefreshFailure("The saved service adapter is unavailable")
        refreshFromAdapter(serviceId, scope, adapter, configurationGeneration)
    }

    /**
     * Keeps a message only if the feedback filter accepts it. For example, "Connection refused"
     * passes through unchanged, while a message containing "://" or a newline is replaced by the
     * generic sentence. ArrRefreshException contributes its failure's safeMessage rather than its
     * own message.
     */
    internal fun Exception.asForegroundRefreshFailure(): ForegroundRefreshFailure {
        if (this is ForegroundRefreshFailure) return this
        val safe = if (this is ArrRefreshException) failure.safeMessage else message
        return ForegroundRefreshFailure(
            safe?.trim()?.takeIf(::isSafeForegroundFeedback)
                ?: "The service returned data that could not be processed safely"
        )
    }

    /**
     * A message is accepted only if it is non-blank, at most 180 characters long, a single line,
     * and free of URL schemes and credential-looking markers, with the markers matched without
     * regard to case. A 181-character message is rejected on length alone.
     */
    private fun isSafeForegroundFeedback(value: String): Boolean =
        value.isNotBlank() &&
            value.length <= 180 &&
            !value.any { character -> character == '\r' || character == '\n' } &&
            listOf("://", "api-key=", "apikey=", "token=", "password=")
                .none { marker -> value.contains(marker, ignoreCase = true) }

    /**
     * Enum values are read by name, and a missing or unknown name falls back to LIST, NONE or
     * TITLE_ASC, because valueOf on an empty or unknown string throws inside runCatching.
     */
    override suspend fun loadArrLibraryPreferences(): ArrLibraryPreferences {
        val preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
        val layout = runCatching {
            ArrLibraryLayout.valueOf(preferences.getString("layout", null).orEmpty())
        }.getOrDefault(ArrLibraryLayout.LIST)
        val grouping = runCatching {
            ArrLibraryGrouping.valueOf(preferences.getString("grouping", null).orEmpty())
        }.getOrDefault(ArrLibraryGrouping.NONE)
        val sort = runCatching {
            ArrLibrarySort.valueOf(preferences.getString("sort", null).orEmpty())
        }.getOrDefault(ArrLibrarySort.TITLE_ASC)
        // Each entry is "base64(name)|section|availability|base64(serviceId)", with "-" for no service.
        val filters = preferences.getStringSet(SAVED_FILTERS_KEY, emptySet()).orEmpty()
            .mapNotNull { encoded ->
                runCatching {
                    // An entry that does not split into exactly four fields, or has an unknown
                    // enum name or undecodable base64, is dropped on its own without failing the
                    // load. The URL decoder accepts the unpadded form written by
                    // saveArrLibraryPreferences.
                    val parts = encoded.split('|')
                    require(parts.size == 4)
                    ArrSavedFilter(
                        name = String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8),
                        section = ArrLibrarySection.valueOf(parts[1]),
                        availability = ArrAvailabilityFilter.valueOf(parts[2]),
                        serviceId = parts[3].takeIf { it != "-" }?.let { encodedService ->
                            ServiceId(String(Base64.getUrlDecoder().decode(encodedService), Charsets.UTF_8))
                        },
                    )
                }.getOrNull()
            }
            .sortedWith(ArrSavedFilterNameComparator())
        // compactGroups defaults to false when never saved. Because a string set keeps no order,
        // the filters are sorted by name on every load rather than returned in the order they were
        // saved.
        return ArrLibraryPreferences(
            layout = layout,
            grouping = grouping,
            sort = sort,
            compactGroups = preferences.getBoolean("compact", false),
            savedFilters = filters,
        )
    }

    /**
     * Only the first MAX_SAVED_FILTERS filters are stored. URL-safe base64 never produces '|', so
     * encoded names and ids cannot break the field split. Any non-empty id encodes to at least two
     * characters, so it can never be the single "-" that marks a missing service. Filters that
     * encode identically collapse in toSet.
     */
    override suspend fun saveArrLibraryPreferences(preferences: ArrLibraryPreferences) {
        val encodedFilters = preferences.savedFilters.take(MAX_SAVED_FILTERS).map { filter ->
            val encoder = Base64.getUrlEncoder().withoutPadding()
            listOf(
                encoder.encodeToString(filter.name.toByteArray(Charsets.UTF_8)),
                filter.section.name,
                filter.availability.name,
                filter.serviceId?.value?.let {
                    encoder.encodeToString(it.toByteArray(Charsets.UTF_8))
                } ?: "-",
            ).joinToString("|")
        }.toSet()
        // commit writes synchronously on the calling thread and replaces all five keys together,
        // including the whole saved-filter set.
        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE)
            .edit()
            .putString("layout", preferences.layout.name)
            .putString("grouping", preferences.grouping.name)
            .putString("sort", preferences.sort.name)
            .putBoolean("compact", preferences.compactGroups)
            .putStringSet(SAVED_FILTERS_KEY, encodedFilters)
            .commit()
    }

    /**
     * Movies are rebuilt from cached entities, not fetched, so results reflect the last refresh.
     * An entity whose remote id is not a whole number, or that has no text title, is skipped. Year
     * and tmdbId arrive as doubles and are truncated, and tags keep only entries that parse as
     * Long.
     */
    override suspend fun radarrMovies(serviceId: ServiceId): List<ArrMovie> =
        entities.list(serviceId, setOf(ItemKind.MOVIE)).mapNotNull { snapshot ->
            val id = snapshot.ref.remoteId.value.toLongOrNull() ?: return@mapNotNull null
            // The snapshot payload is not carried over, so raw is always an empty object here.
            ArrMovie(
                id = id,
                title = textValue(snapshot.payload, "title") ?: return@mapNotNull null,
                year = numberValue(snapshot.payload, "year")?.toInt(),
                monitored = flagValue(snapshot.payload, "monitored") == true,
                hasFile = flagValue(snapshot.payload, "hasFile") == true,
                status = snapshot.coarseState,
                qualityProfileId =
                    textValue(snapshot.payload, "qualityProfileName")?.toLongOrNull(),
                null,
                tmdbId = numberValue(snapshot.payload, "tmdbId")?.toLong(),
                tags = textListValue(snapshot.payload, "tags").mapNotNull { it.toLongOrNull() },
                null,
                raw = ArrJson.Object(emptyMap()),
            )
        }

    /**
     * Series follow the same cached mapping as radarrMovies, with tvdbId in place of tmdbId and no
     * file flag. Entries without a numeric id or a title are left out.
     */
    override suspend fun sonarrSeries(serviceId: ServiceId): List<ArrSeries> =
        entities.list(serviceId, setOf(ItemKind.SERIES)).mapNotNull { snapshot ->
            val id = snapshot.ref.remoteId.value.toLongOrNull() ?: return@mapNotNull null
            ArrSeries(
                id = id,
                title = textValue(snapshot.payload, "title") ?: return@mapNotNull null,
                year = numberValue(snapshot.payload, "year")?.toInt(),
                monitored = flagValue(snapshot.payload, "monitored") == true,
                status = snapshot.coarseState,
                qualityProfileId =
                    textValue(snapshot.payload, "qualityProfileName")?.toLongOrNull(),
                null,
                tvdbId = numberValue(snapshot.payload, "tvdbId")?.toLong(),
                tags = textListValue(snapshot.payload, "tags").mapNotNull { it.toLongOrNull() },
                null,
                raw = ArrJson.Object(emptyMap()),
            )
        }

    // ==================== ArrManagementRepository ====================

    // Episodes of a series are rebuilt from the cached entity store; entries without
    // a numeric id, season or episode number are skipped.
    override suspend fun sonarrEpisodes(serviceId: ServiceId, seriesId: Long): List<ArrEpisode> = entities.list(
        serviceId,
        setOf(ItemKind.EPISODE),
    )
        .filter { it.ref.parentId?.value == seriesId.toString() }
        .mapNotNull { snapshot ->
            ArrEpisode(
                id = snapshot.ref.remoteId.value.toLongOrNull() ?: return@mapNotNull null,
                seriesId = seriesId,
                seasonNumber = numberValue(snapshot.payload, "seasonNumber")?.toInt() ?: return@mapNotNull null,
                episodeNumber = numberValue(snapshot.payload, "episodeNumber")?.toInt() ?: return@mapNotNull null,
                title = textValue(snapshot.payload, "title") ?: "Episode",
                monitored = flagValue(snapshot.payload, "monitored") ?: false,
                hasFile = flagValue(snapshot.payload, "hasFile") ?: false,
                airDateUtc = snapshot.sortTime,
                raw = ArrJson.Object(emptyMap()),
            )
        }

    /**
     * Returns null when the item is not cached or its payload has no numeric fileSize. Otherwise
     * the double is truncated to Long, so 1.5E9 becomes 1500000000.
     */
    override suspend fun downloadedFileSize(ref: ItemRef): Long? =
        readEntities(setOf(ref.serviceId), SyncScope.Item(ref))
            .firstOrNull { it.ref == ref }
            ?.payload?.let { numberValue(it, "fileSize") }?.toLong()

    /**
     * When the presentation cache is present and returns a flow, that flow is used as it is.
     * Otherwise every entity revision or configuration change triggers a fresh read, and mapLatest
     * abandons the previous read.
     */
    override fun observe(serviceIds: Set<ServiceId>, scope: SyncScope): Flow<List<EntitySnapshot>> {
        presentationCache?.observeEntities(serviceIds, scope)?.let { return it }
        return combine(
            entityRevision,
            configurations.services,
        ) { _, _ -> }
            .mapLatest {
                readEntities(serviceIds, scope)
            }
    }

    /**
     * This is the library-side refresh, which shares probe handling and fences with
     * submitSeerrRequest and action reconciliation.
     */
    override suspend fun refresh(serviceId: ServiceId, scope: SyncScope): Result<Unit> =
        refreshService(serviceId, scope)

    /**
     * Without the presentation cache, every timeline revision re-merges the item's events on the
     * IO dispatcher, and a newer revision cancels the older merge.
     */
    override fun observe(item: ItemRef): Flow<List<TimelineEvent>> =
        presentationCache?.observeTimeline(item) ?: timelineRevision.mapLatest {
            withContext(Dispatchers.IO) {
                mergedTimelineEvents(item)
            }
        }

    /**
     * The generation is checked three times: after the probe, after the server page arrives, and
     * under the lock just before the write. The tracker request is aborted whenever fetching or
     * accepting fails, so no prepared request is left behind. When accept returns no authoritative
     * events, nothing is written and only the page is returned.
     */
    override suspend fun refresh(ref: ItemRef, page: PageCursor?): Result<EventPage> = try {
        val item = ref
        val generation = requireConfigurationGeneration(item.serviceId)
        val source = registry.adapter(item.serviceId) as? TimelineSource
            ?: throw IllegalStateException("This service does not expose per-item history")
        when (val probe = registry.negotiate(item.serviceId)) {
            is ProbeResult.Compatible -> Unit
            is ProbeResult.Incompatible -> throw IllegalStateException(probe.reason)
            is ProbeResult.Unreachable -> throw IllegalStateException(probe.failure.safeMessage)
        }
        // A configuration swap during the probe cancels the call here, before the tracker has
        // prepared any request.
        ensureConfigurationGeneration(item.serviceId, generation)
        val request = timelineRefreshes.prepare(item, page, generation)
        val serverPage = try {
            source.events(item, request.serverPage)
        } catch (error: Exception) {
            timelineRefreshes.abort(request)
            throw error
        }
        ensureConfigurationGeneration(item.serviceId, generation)
        val accepted = try {
            timelineRefreshes.accept(request, serverPage)
        } catch (error: Exception) {
            timelineRefreshes.abort(request)
            throw error
        }
        // The events are stored, and the revision is bumped, only when the accepted page carries
        // authoritative events.
        accepted.authoritativeEvents?.let { authoritativeEvents ->
            persistenceMutex.withLock {
                ensureConfigurationGeneration(item.serviceId, generation)
                withContext(Dispatchers.IO) {
                    timelines.replaceServerEvents(item, authoritativeEvents)
                }
                timelineRevision.value += 1L
            }
            // This call sits outside withLock because applyCachePolicy takes persistenceMutex
            // itself.
            applyCachePolicy(settings.settings.value.cache)
        }
        Result.success(accepted.page)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        Result.failure(error)
    }

    /**
     * Checks run in a fixed order: unknown service, foreign target, incompatible probe,
     * unreachable probe. An action refused by any of them returns at once, without a local record
     * and without touching the adapter.
     */
    override suspend fun execute(serviceId: ServiceId, action: ServiceAction, actionId: ActionId): ActionResult {
        val adapter = registry.adapter(serviceId) ?: return ActionResult(
            actionId,
            ActionOutcome.REJECTED,
            clock.instant(),
            null,
            ServiceFailure(
                FailureKind.NOT_FOUND,
                "This service is not configured locally",
            ),
        )
        val target = action.target
        // A target with a null serviceId is not treated as foreign; only an explicit mismatch is
        // rejected with POLICY.
        if (target?.serviceId != null && target.serviceId != serviceId) {
            return ActionResult(
                actionId,
                ActionOutcome.REJECTED,
                clock.instant(),
                null,
                ServiceFailure(
                    FailureKind.POLICY,
                    "The action target belongs to another service",
                ),
            )
        }
        // Incompatible produces REJECTED with reason UNSUPPORTED, while Unreachable produces
        // FAILED with the probe's own failure. Every other result proceeds.
        val negotiation = registry.negotiate(serviceId)
        if (negotiation is ProbeResult.Incompatible) {
            return ActionResult(
                actionId,
                ActionOutcome.REJECTED,
                clock.instant(),
                null,
                ServiceFailure(
                    FailureKind.UNSUPPORTED,
                    negotiation.reason,
                ),
            )
        }
        if (negotiation is ProbeResult.Unreachable) {
            return ActionResult(
                actionId,
                ActionOutcome.FAILED,
                clock.instant(),
                null,
                negotiation.failure,
            )
        }
        val requestedAt = clock.instant()
        // Only the adapter receives the translated action; the local record and cache
        // reconciliation use the original action.
        // The presentation cache shows a download under a digest of its id (toPresentationRecordOrNull);
        // the adapter is handed the download's own id.
        val presented = target?.takeIf { it.kind == ItemKind.DOWNLOAD }?.let { shown ->
            withContext(Dispatchers.IO) { entities.list(serviceId, setOf(ItemKind.DOWNLOAD)) }
                .firstOrNull { it.toPresentationRecordOrNull()?.ref == shown }?.ref
        }
        // Actions without a known download.operation parameter come back from
        // translateDownloadAction unchanged, apart from the target swap applied to matching
        // downloads.
        val forwardedAction = translateDownloadAction(presented?.let { action.copy(target = it) } ?: action)
        // Record the request before it is forwarded, then record the outcome once it is known.
        withContext(Dispatchers.IO) {
            // This first record has no completion time or outcome, so an action that is still
            // running, or was interrupted, can be told apart from a finished one.
            localActions.upsert(
                LocalActionObservation(
                    id = actionId,
                    serviceId = serviceId,
                    item = target,
                    type = action.type,
                    requestedAt = requestedAt,
                ),
            )
        }
        // Cancellation propagates; any other adapter error becomes a failed result.
        val result = try {
            adapter.execute(forwardedAction, actionId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            ActionResult(
                actionId,
                ActionOutcome.FAILED,
                clock.instant(),
                null,
                ServiceFailure(
                    FailureKind.UNKNOWN,
                    "The service action could not be completed",
                ),
            )
        }
        withContext(Dispatchers.IO) {
            // Upserting under the same actionId overwrites the pending record. When the adapter
            // gave no completedAt, the current instant is used.
            localActions.upsert(
                LocalActionObservation(
                    id = actionId,
                    serviceId = serviceId,
                    item = target,
                    type = action.type,
                    requestedAt = requestedAt,
                    completedAt = result.completedAt ?: clock.instant(),
                    outcome = result.outcome,
                    commandId = result.commandId,
                ),
            )
        }
        // The local action store has just changed, so timeline observers are asked to re-read
        // before any server reconciliation.
        timelineRevision.value += 1
        // The completed-action cache is reconciled through removeCompletedItem or refreshService,
        // and the refresh's Result is not inspected.
        reconcileCompletedActionCache(
            action = action,
            result = result,
            removeCompletedItem = ::removeCompletedItem,
            refresh = { scope -> refreshService(serviceId, scope) },
        )
        // Server history is pulled again only for successful actions that have a target, and only
        // when the adapter exposes per-item history.
        if (result.outcome in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED) &&
            target != null &&
            adapter is TimelineSource
        ) {
            reconcileTimelineAfterAction(target)
        }
        applyCachePolicy(settings.settings.value.cache)
        return result
    }

    /**
     * The entity lock is taken before the persistence lock, the same nesting that
     * refreshFromAdapter uses, so the two paths never acquire them in opposite order.
     */
    internal suspend fun removeCompletedItem(item: ItemRef) {
        withEntityRefreshLocks(item.serviceId, SyncScope.Item(item)) {
            persistenceMutex.withLock {
                withContext(Dispatchers.IO) {
                    deleteCompletedEntry(item)
                }
                // A batch whose only content is this ref in its deleted set makes
                // publishPresentationBatch rebuild the item kind's presentation facet without it.
                publishPresentationBatch(SyncBatch(emptyList(), setOf(item), emptyList(), null, clock.instant()), item.serviceId)
            }
        }
    }

    /**
     * Pages through the item's history until a page reports completion or gives no next cursor.
     * Each page goes through refresh(ref, page), which writes and bumps the revision itself.
     */
    private suspend fun reconcileTimelineAfterAction(ref: ItemRef) {
        try {
            var page: PageCursor? = null
            do {
                val response = refresh(ref, page).getOrThrow()
                page = response.nextPage.takeUnless { response.isComplete }
            } while (page != null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort: refresh failures are ignored here.
        }
    }

    /**
     * The revision is part of the combined value only to trigger a recomputation. dashboardData
     * reads only the registered services and the entity store.
     */
    override fun observeDashboard(): Flow<DashboardData> {
        return combine(
            entityRevision,
            registry.services
        ) { revision, services ->
            DashboardSnapshot(
                revision = revision,
                services = services
            )
        }.mapLatest { snapshot ->
            dashboardData(snapshot.services)
        }
    }

    /**
     * distinctUntilChanged stops settings changes outside the dashboard preferences from emitting
     * an identical card list again.
     */
    override fun observeCardConfiguration(): Flow<List<DashboardCardConfiguration>> {
        return settings.settings
            .map { state -> state.dashboard.toCardConfiguration() }
            .distinctUntilChanged()
    }

    /**
     * Every key must appear, no two entries may share an order, and at least one card must be
     * enabled. Any violation becomes Result.failure through runCatching. Only enabled cards are
     * stored, in ascending order, and hidden cards are added back by toCardConfiguration on read.
     * For example, orders [2, 0, 1] store the cards in the sequence given by 0, 1, 2.
     */
    override suspend fun updateCardConfiguration(
        configuration: List<DashboardCardConfiguration>
    ): Result<Unit> = runCatching {
        require(configuration.map(DashboardCardConfiguration::key).toSet() == DashboardCardKey.entries.toSet())
        require(configuration.map(DashboardCardConfiguration::order).distinct().size == configuration.size)

        val orderedCards = configuration.sortedBy(DashboardCardConfiguration::order)
        val enabledCards = orderedCards
            .filter(DashboardCardConfiguration::enabled)
            .map { card -> DashboardCard.valueOf(card.key.name) }
        require(enabledCards.isNotEmpty()) {
            "At least one dashboard card must remain visible"
        }

        settings.update { current ->
            current.copy(
                dashboard = DashboardPreferences(
                    visibleCards = enabledCards.toSet(),
                    order = enabledCards
                )
            )
        }
    }

    /**
     * A null serviceIds means all configured services, and an empty selection succeeds at once.
     * Without a coordinator, every selected service is reported as failed with a "cached data
     * retained" line of its own.
     */
    override suspend fun refresh(serviceIds: Set<ServiceId>?): Result<Unit> {
        try {
            val configuredServices = withContext(Dispatchers.IO) { configurations.list() }
                .filter { service -> serviceIds == null || service.serviceId in serviceIds }
            if (configuredServices.isEmpty()) return Result.success(Unit)
            val coordinator = foregroundCoordinator ?: throw DashboardRefreshException(
                failedServiceIds = configuredServices.map { it.serviceId }.toSet(),
                message = configuredServices.joinToString("\n") {
                    "${it.canonicalDisplayName} — refresh is unavailable; cached data retained."
                },
            )
            // collectRefreshFailures gets this call's scope, so no work it starts there outlives the
            // refresh.
            val failures = coroutineScope {
                collectRefreshFailures(
                    services = configuredServices,
                    repositories = this@IntegratedRepositories,
                    coordinator = coordinator,
                )
            }
            // Each failure pairs a service id with its messages; the ids form the failed set and
            // all messages are flattened into one newline-separated text.
            if (failures.isNotEmpty()) {
                throw DashboardRefreshException(
                    failedServiceIds = failures.map { it.first }.toSet(),
                    message = failures.flatMap { it.second }.joinToString("\n"),
                )
            }
            return Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    /**
     * Sources are rebuilt from the configured services whenever they change, and mapLatest drops a
     * rebuild overtaken by a newer list.
     */
    override fun observeSources(): Flow<List<SearchSource>> = configurations.services
        .mapLatest(ObserveSourcesTransform()::invoke)

    /**
     * Emits the same deduplicated online and offline stream that artwork connectivity maps to a
     * Boolean.
     */
    override fun observeNetworkState(): Flow<SearchNetworkState> = platformNetworkState(context)

    /**
     * The flow is cold: each collector runs its own local search against the cache.
     */
    override fun searchLocal(query: SearchQuery): Flow<List<SearchResult>> = flow {
        emitSearchLocal(repositories = this@IntegratedRepositories, query = query)
    }

    /**
     * Client snapshots are recomputed on every entity revision or registry change, and a
     * recomputation still running is dropped when a newer one starts.
     */
    override fun observeClients(): Flow<List<DownloadClientSnapshot>> =
        combine(entityRevision, registry.services, ObserveClientsTransform()::invoke)
            .mapLatest(ObserveClientsSnapshots(this))

    /**
     * Forces PROBE and QUEUE through the coordinator under a manual lease. For example, if one of
     * the two facets fails, the result is a warning, and if both fail, the call fails with both
     * messages.
     */
    override suspend fun refresh(client: DownloadClientRef): Result<DownloadRefreshResult> {
        try {
            val coordinator = foregroundCoordinator
                ?: error("Download activity refresh is unavailable")
            val outcome = ServiceRefreshOutcome(
                serviceId = client.serviceId,
                label = client.label,
                facets = coordinator.request(
                    serviceId = client.serviceId,
                    generation = requireConfigurationGeneration(client.serviceId),
                    facets = setOf(ForegroundFacet.PROBE, ForegroundFacet.QUEUE),
                    force = true,
                    lease = RefreshLease.MANUAL,
                ),
            )
            return Result.success(
                outcome.failures.let { failures ->
                    when {
                        failures.isEmpty() -> DownloadRefreshResult.Complete
                        // Every requested facet failed: report an error instead of partial warnings.
                        failures.size >= outcome.facets.size -> throw ForegroundRefreshFailure(
                            failures.joinToString("\n"),
                        )
                        else -> DownloadRefreshResult(warnings = failures)
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    // Probes and refreshes every service opted into unattended polling; each outcome,
    // failures included, is recorded in the accumulator.
    override suspend fun run(): BackgroundSyncRunResult {
        // When unattended polling is switched off in the privacy settings, the run returns an
        // empty result without reading any configuration.
        if (!settings.settings.value.privacy.unattendedPollingAllowed) {
            return BackgroundSyncRunResult()
        }
        val outcome = BackgroundPollingAccumulator()
        // Works from the stored configurations, not the registry, and uses the polling adapter
        // with the credentials of the service's own endpoint. A failure of one service is recorded
        // and does not stop the others.
        configurations.list().filter { it.unattendedPollingEnabled }.forEach { service ->
            outcome.record(runCatching {
                val adapter = registry.pollingAdapter(service.serviceId)
                    ?: throw IllegalStateException("Polling credentials are unavailable")
                // The probe is sent with a fresh RequestContext stamped with the current instant,
                // and anything but Compatible counts as a failure for this service.
                val probe = adapter.probe(
                    RequestContext(
                        service.serviceId,
                        service.endpoint.endpointId,
                        service.credentialsFor(service.endpoint.endpointId, true).firstOrNull()?.handle,
                        clock.instant(),
                    )
                )
                if (probe !is ProbeResult.Compatible) {
                    throw IllegalStateException("Background endpoint probe failed")
                }
                // The Attention scope takes the locks of every item kind but skips reconciliation,
                // so entities missing from the response are kept.
                refreshFromAdapter(
                    service.serviceId,
                    SyncScope.Attention,
                    adapter,
                    requireConfigurationGeneration(service.serviceId),
                )
            })
        }
        return outcome.finish(clock.instant())
    }

    /**
     * Re-reads every entity of every configured service whenever the revision or the configuration
     * changes.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAllEntities(): Flow<List<EntitySnapshot>> =
        combine(entityRevision, configurations.services) { _, services -> services }
            .mapLatest { services ->
                readEntities(services.map { it.serviceId }.toSet(), SyncScope.Full)
            }

    /**
     * Returns the first snapshot the store gives for this item's scope, or null when nothing is
     * cached.
     */
    suspend fun item(ref: ItemRef): EntitySnapshot? =
        readEntities(setOf(ref.serviceId), SyncScope.Item(ref)).firstOrNull()

    /**
     * Maintenance and coordinator invalidation happen together under the persistence lock, and
     * invalidated facet names that are not ForegroundFacet values are dropped. Anything other than
     * a Complete result leaves the memory cache, the revisions and the widget as they were.
     */
    suspend fun applyCachePolicy(cache: CacheSettings): CacheMaintenanceResult {
        val execution = persistenceMutex.withLock {
            val execution = withContext(Dispatchers.IO) {
                cacheMaintenance.applyDetailed(cache) { cacheWriteEpoch.incrementAndGet() }
            }
            val targets = execution.invalidatedFacets.toForegroundTargets()
            if (targets.isNotEmpty()) {
                foregroundCoordinator?.invalidate(targets, configurationGenerations)
            }
            execution
        }
        // Memory, revision and widget refreshes run after the persistence lock is released.
        if (execution.result is CacheMaintenanceResult.Complete) {
            resolvedArtworkLoader.clearMemory()
            entityRevision.value += 1
            timelineRevision.value += 1
            updateWidget()
        }
        return execution.result
    }

    // Clears the encrypted cache under the persistence lock and returns the reclaimed bytes, capped at Int.MAX_VALUE.
    public suspend fun clearCache(): Result<Int> = try {
        val invalidationGenerations = configurationGenerations
        val invalidationTargets = cacheInvalidationTargets()
        val execution = persistenceMutex.withLock {
            cacheWriteEpoch.incrementAndGet()
            foregroundCoordinator?.invalidate(
                targets = invalidationTargets,
                generations = invalidationGenerations,
            )
            withContext(Dispatchers.IO) {
                cacheMaintenance.clearDetailed()
            }
        }
        val result = execution.result
        // A failed clear throws its safe message before any in-memory state is cleared, so the
        // caller receives Result.failure.
        if (result is CacheMaintenanceResult.Failed) {
            throw IllegalStateException(result.safeMessage)
        }
        // Unlike applyCachePolicy, which only clears artwork memory, this fully clears the loader.
        // The widget is emptied rather than rebuilt, because nothing cached remains to build it
        // from.
        resolvedArtworkLoader.clear()
        entityRevision.value = entityRevision.value + 1
        timelineRevision.value = timelineRevision.value + 1
        withContext(Dispatchers.IO) {
            widgetUpdater.update(
                snapshot = UpcomingMediaWidgetSnapshot(
                    updatedAt = clock.instant(),
                    items = emptyList(),
                ),
            )
        }
        Result.success(
            when (result) {
                is CacheMaintenanceResult.Complete -> result.reclaimedBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                CacheMaintenanceResult.NothingToClear -> 0
                is CacheMaintenanceResult.Failed -> error("Handled above")
            },
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Exception) {
        Result.failure(failure)
    }

    /**
     * Capabilities are negotiated first, and anything other than a Compatible probe fails the
     * load. Radarr and Sonarr adapters get the full management snapshot, while Lidarr and Readarr
     * adapters report only quality and metadata profiles.
     */
    override suspend fun loadArrManagement(serviceId: ServiceId): Result<ArrManagementSnapshot> = runCatching {
        val capabilities = negotiatedCapabilities(serviceId)
        when (val adapter = registry.adapter(serviceId)) {
            is ArrServiceAdapter -> managementSnapshot(adapter.repository, serviceId, capabilities)
            is LibraryArrAdapter -> {
                val availableCapabilities = capabilities.intersect(ARR_MANAGEMENT_CAPABILITIES)
                ArrManagementSnapshot(
                    serviceId = serviceId, capabilities = availableCapabilities,
                    qualityProfiles = if ("quality-profiles" in capabilities) {
                        adapter.managementProfiles(
                            LibraryArrProfileType.QUALITY
                        ).getOrThrow().map {
                            ArrManagedQualityProfile(
                                id = it.id,
                                name = it.name,
                                upgradeAllowed = it.upgradeAllowed
                            )
                        }
                    } else {
                        emptyList()
                    },
                    metadataProfiles = if ("metadata-profiles" in capabilities) {
                        adapter.managementProfiles(LibraryArrProfileType.METADATA).getOrThrow().map {
                            ArrManagedProfile(
                                id = it.id,
                                name = it.name,
                                upgradeAllowed = it.upgradeAllowed
                            )
                        }
                    } else {
                        emptyList()
                    }
                )
            }

            else -> error("Service is not a supported Arr application")
        }
    }

    /**
     * Like the tag rename and delete calls that follow, this requires an ArrServiceAdapter and a
     * negotiated "tags" capability before the request runs.
     */
    override suspend fun createArrTag(
        serviceId: ServiceId,
        label: String
    ): Result<Unit> = arrMutation(serviceId, "tags") { createArrTagRequest(label) }

    override suspend fun renameArrTag(
        serviceId: ServiceId,
        id: Long,
        label: String
    ): Result<Unit> = arrMutation(serviceId, "tags") { editTagLabel(id, label) }

    override suspend fun deleteArrTag(
        serviceId: ServiceId,
        id: Long
    ): Result<Unit> = arrMutation(serviceId, "tags") { deleteArrTagRequest(id) }

    /**
     * The tag changes for all given movies go through one helper call on the Arr API. The
     * capability checked is "tags", not a movie-specific one.
     */
    override suspend fun bulkUpdateRadarrMovieTags(
        serviceId: ServiceId,
        movieIds: Set<Long>,
        addTagIds: Set<Long>,
        removeTagIds: Set<Long>
    ): Result<Unit> = arrMutation(serviceId, "tags") {
        api.applyMovieTagChanges(movieIds, addTagIds, removeTagIds)
    }

    /**
     * A blank name is refused before anything is sent; other names are trimmed first.
     */
    override suspend fun updateArrQualityProfile(
        serviceId: ServiceId,
        id: Long,
        name: String,
        upgradeAllowed: Boolean?
    ): Result<Unit> = when (registry.adapter(serviceId)) {
        is ArrServiceAdapter -> arrMutation(serviceId, "quality-profiles") {
            // The adapter type decides which path is taken: Radarr and Sonarr go through
            // arrMutation with the update helper, Lidarr and Readarr through libraryArrMutation.
            // Any other adapter fails without a request being sent.
            applyArrQualityProfileUpdate(this, name, upgradeAllowed, id)
        }

        is LibraryArrAdapter -> libraryArrMutation(serviceId, "quality-profiles") { arr ->
            arr.updateQualityManagementProfile(
                id = id,
                name = name,
                upgradeAllowed = upgradeAllowed
            )
        }

        else -> Result.failure(IllegalStateException("Service is not a supported Arr application"))
    }

    /**
     * Only Lidarr and Readarr adapters take this path; any other adapter is refused by
     * libraryArrMutation with IllegalStateException.
     */
    override suspend fun updateArrMetadataProfile(serviceId: ServiceId, id: Long, name: String): Result<Unit> =
        libraryArrMutation(serviceId, "metadata-profiles") { adapter ->
            adapter.updateMetadataManagementProfile(id, name)
        }

        override suspend fun updateArrLanguageProfile(
            serviceId: ServiceId,
            id: Long,
            name: String,
            upgradeAllowed: Boolean?
        ): Result<Unit> = arrMutation(serviceId, "language-profiles") {
            // Language profiles are managed only through ArrServiceAdapter and require the
            // "language-profiles" capability.
            applyArrLanguageProfileUpdate(this, name, upgradeAllowed, id)
        }

        override suspend fun createArrCustomFormat(serviceId: ServiceId, name: String): Result<Unit> =
    arrMutation(serviceId, "custom-formats") { createArrCustomFormat(name) }

        override suspend fun renameArrCustomFormat(serviceId: ServiceId, id: Long, name: String): Result<Unit> =
            arrMutation(serviceId, "custom-formats") { renameCustomFormatIn(this, name, id) }

        override suspend fun deleteArrCustomFormat(serviceId: ServiceId, id: Long): Result<Unit> =
    arrMutation(serviceId, "custom-formats") { deleteArrCustomFormatRequest(id) }

        override suspend fun createArrRootFolder(serviceId: ServiceId, path: String): Result<Unit> =
    arrMutation(serviceId, "root-folders") {
            createArrRootFolder(path)
        }

        override suspend fun updateArrRootFolder(serviceId: ServiceId, id: Long, path: String): Result<Unit> =
            arrMutation(serviceId, "root-folders") {
                // The current folder list is fetched and exactly one entry must match the id; no
                // match, or more than one, raises "Root folder was not found". The stored raw
                // fields are sent back with only the path replaced by the trimmed value.
                val folder = rootFolders().managementValue().singleOrNull { it.id == id }
                    ?: error("Root folder was not found")
                updateRootFolder(
                    ArrJson.Object(folder.raw.fields + ("path" to ArrJson.StringValue(path.trim())))
                )
            }

        override suspend fun deleteArrRootFolder(serviceId: ServiceId, id: Long): Result<Unit> =
    arrMutation(serviceId, "root-folders") { deleteArrRootFolderRequest(id) }

    override suspend fun deleteArrBlocklistItem(serviceId: ServiceId, id: Long): Result<Unit> =
        arrMutation(serviceId, "blocklist") {
            deleteArrBlocklistItemRequest(id)
        }

    override suspend fun createArrCollection(serviceId: ServiceId, title: String, monitored: Boolean): Result<Unit> =
        arrMutation(serviceId, "collections") {
            createArrCollection(title, monitored)
        }

    override suspend fun setArrCollectionMonitored(serviceId: ServiceId, id: Long, monitored: Boolean): Result<Unit> =
        arrMutation(serviceId, "collections") {
            // The collection must match the id exactly once
            val current = collections().managementValue().singleOrNull { it.id == id }
                ?: error("Collection was not found")
            // The collection's own raw fields are sent back with only "monitored" overridden, so
            // every other server-side setting stays unchanged.
            updateCollection(
                id,
                ArrJson.Object(current.raw.fields + ("monitored" to ArrJson.BooleanValue(monitored))),
            )
        }

    override suspend fun deleteArrCollection(serviceId: ServiceId, id: Long): Result<Unit> =
        arrMutation(serviceId, "collections") {
            deleteArrCollectionRequest(id)
        }

    /**
     * The capability check runs before the adapter type check, and the query is trimmed before it
     * is sent.
     */
    suspend fun searchSeerrMedia(serviceId: ServiceId, query: String): Result<List<SeerrMedia>> = runCatching {
        val capabilities = negotiatedCapabilities(serviceId)
        require("search" in capabilities) { "Seerr search capability was not negotiated" }
        val seerr = registry.adapter(serviceId) as? SeerrAdapter ?: error("Service is not Seerr-compatible")
        seerr.searchMedia(query.trim()).results
    }

    suspend fun loadSeerrSeasons(serviceId: ServiceId, mediaId: Long): Result<List<SeerrSeason>> = runCatching {
        val capabilities = negotiatedCapabilities(serviceId)
        require("request-selection" in capabilities) { "Seerr season selection was not negotiated" }
        val seerr = registry.adapter(serviceId) as? SeerrAdapter ?: error("Service is not Seerr-compatible")
        seerr.tvSeasons(mediaId)
    }

    suspend fun loadSeerrRequestOptions(
        serviceId: ServiceId,
        mediaType: SeerrMediaType,
    ): Result<SeerrRequestOptions> = runCatching {
        val negotiated = negotiatedCapabilities(serviceId)
        require(
            "request-selection" in negotiated,
        ) { "Seerr server/profile selection was not negotiated" }
        registry.adapter(serviceId)
            .let { it as? SeerrAdapter }
            ?.requestOptions(mediaType)
            ?: error("Service is not Seerr-compatible")
    }

    /**
     * Both the mutation and the selection capabilities are required. After the request is created,
     * the REQUEST kind is refreshed so that lists show it.
     */
    suspend fun submitSeerrRequest(serviceId: ServiceId, draft: SeerrRequestDraft): Result<SeerrRequest> = runCatching {
        val negotiated = negotiatedCapabilities(serviceId)
        require(
            "request-mutations" in negotiated &&
                "request-selection" in negotiated,
        ) { "Seerr request selection capability was not negotiated" }
        val request = registry.adapter(serviceId)
            .let { it as? SeerrAdapter }
            ?.createRequest(draft)
            ?: error("Service is not Seerr-compatible")
        // The request already exists; a failed refresh does not fail the submission.
        refreshService(serviceId, SyncScope.Kinds(setOf(ItemKind.REQUEST)))
        request
    }

    /**
     * The days value is passed to the plays-by-date call unchanged and stored in the result next
     * to the home stats.
     */
    internal suspend fun loadTautulliInsights(serviceId: ServiceId, days: Int): Result<TautulliInsights> = runCatching {
        val negotiated = negotiatedCapabilities(serviceId)
        require(
            "plays-by-date" in negotiated &&
                "home-stats" in negotiated,
        ) { "Tautulli chart capabilities were not negotiated" }
        val adapter = registry.adapter(serviceId) as? TautulliAdapter
            ?: error("Service is not Tautulli")
        TautulliInsights(
            serviceId,
            days,
            adapter.playsByDate(days),
            adapter.homeStats(),
        )
    }

    /**
     * Routes the interactive release search to the Arr adapter for the item's
     * service and maps its results into interactive releases.
     */
    suspend fun interactiveReleases(
        ref: ItemRef,
    ): Result<List<ArrInteractiveRelease>> {
        val adapter = registry.adapter(ref.serviceId)
        if (adapter is ArrServiceAdapter) {
            // A release counts as rejected when rejected is true or approved is false; null flags
            // do not reject it. For example, indexerId 5 with approved false becomes "Indexer 5",
            // marked rejected with the profile reason.
            return adapter.interactiveReleases(ref).map { releases ->
                releases.map { (key, release) ->
                    ArrInteractiveRelease(
                        key,
                        release.title,
                        release.indexerId?.let { id -> "Indexer $id" },
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        release.rejected == true || release.approved == false,
                        if (release.rejected == true || release.approved == false) {
                            "Rejected by the selected Arr profile"
                        } else {
                            null
                        },
                    )
                }
            }
        }

        if (adapter is LibraryArrAdapter) {
            // Lidarr and Readarr candidates are never marked rejected. Their publish time, if any,
            // is passed as its Instant string form.
            return adapter.interactiveReleases(ref).map { candidates ->
                candidates.map { candidate ->
                    ArrInteractiveRelease(
                        candidate.key,
                        candidate.title,
                        candidate.indexer,
                        null,
                        candidate.publishedAt?.toString(),
                        null,
                        null,
                        null,
                        null,
                        false,
                    )
                }
            }
        }

        return Result.failure(
            IllegalStateException("Interactive release search requires a supported Arr service"),
        )
    }

    // Keys of the capabilities the service reports as available.
    private suspend fun negotiatedCapabilities(serviceId: ServiceId): Set<String> =
        (registry.negotiate(serviceId) as? ProbeResult.Compatible)?.capabilities
            ?.filter { it.available }?.map { it.key }?.toSet() ?: error("Service capabilities are unavailable")

    // Loads each management section the service supports, one request after another.
    private suspend fun managementSnapshot(
        arr: ArrRepository,
        serviceId: ServiceId,
        capabilities: Set<String>,
    ): ArrManagementSnapshot {
        // The sections are loaded in sequence, and the first failed request aborts the whole
        // snapshot, because managementValue throws and loadArrManagement's runCatching turns the
        // exception into a failure.
        val supported = capabilities.intersect(ARR_MANAGEMENT_CAPABILITIES)
        val tags =
            if ("tags" in capabilities) {
                arr.tags().managementValue().map { ArrManagedTag(it.id, it.label) }
            } else {
                emptyList()
            }
        val qualityProfiles =
            if ("quality-profiles" in capabilities) {
                arr.qualityProfiles().managementValue().map {
                    ArrManagedQualityProfile(it.id, it.name, it.upgradeAllowed)
                }
            } else {
                emptyList()
            }
        val languageProfiles =
            if ("language-profiles" in capabilities) {
                arr.languageProfiles().managementValue().map {
                    ArrManagedProfile(it.id, it.name, it.upgradeAllowed)
                }
            } else {
                emptyList()
            }
        val customFormats =
            if ("custom-formats" in capabilities) {
                arr.customFormats().managementValue().map {
                    ArrManagedCustomFormat(it.id, it.name)
                }
            } else {
                emptyList()
            }
        val rootFolders =
            if ("root-folders" in capabilities) {
                arr.rootFolders().managementValue().map {
                    ArrManagedRootFolder(it.id, it.path, it.accessible, it.freeSpace)
                }
            } else {
                emptyList()
            }
        val blocklist =
            if ("blocklist" in capabilities) {
                // Only the first page of up to 100 blocklist records is loaded.
                arr.blocklist(page = 1, pageSize = 100).managementValue().records.map {
                    ArrManagedBlocklistItem(it.id, it.sourceTitle, it.date?.toString())
                }
            } else {
                emptyList()
            }
        val collections =
            if ("collections" in capabilities) {
                arr.collections().managementValue().map {
                    ArrManagedCollection(it.id, it.title, it.monitored == true)
                }
            } else {
                emptyList()
            }
        return ArrManagementSnapshot(
            serviceId = serviceId,
            capabilities = supported,
            tags = tags,
            qualityProfiles = qualityProfiles,
            languageProfiles = languageProfiles,
            customFormats = customFormats,
            rootFolders = rootFolders,
            blocklist = blocklist,
            collections = collections,
        )
    }

    /**
     * The adapter type is checked before capabilities are negotiated, so a service of the wrong
     * kind fails without a probe. A failed Result from the mutation is rethrown and becomes this
     * method's failure.
     */
    private suspend fun libraryArrMutation(
        serviceId: ServiceId,
        capability: String,
        mutation: suspend (LibraryArrAdapter) -> Result<Unit>,
    ): Result<Unit> = try {
        val adapter = registry.adapter(serviceId) as? LibraryArrAdapter
            ?: throw IllegalStateException("Service is not Lidarr or Readarr")
        val negotiated = negotiatedCapabilities(serviceId)
        if (capability !in negotiated) {
            throw IllegalArgumentException("Arr management capability was not negotiated")
        }
        mutation(adapter).getOrThrow()
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }

    /**
     * The capability must appear in the probe as available, and a non-Compatible probe counts as
     * missing. A successful response's value is discarded; only a failed response turns into the
     * result.
     */
    private suspend fun arrMutation(
        serviceId: ServiceId,
        capability: String,
        mutation: suspend ArrRepository.() -> ArrApiResult<*>,
    ): Result<Unit> = try {
        val adapter = registry.adapter(serviceId) as? ArrServiceAdapter
            ?: throw IllegalStateException("Service is not Radarr or Sonarr")
        val negotiated = registry.negotiate(serviceId) as? ProbeResult.Compatible
        if (negotiated?.capabilities?.any { it.key == capability && it.available } != true) {
            throw IllegalArgumentException("Arr management capability was not negotiated")
        }
        adapter.repository.mutation().managementValue()
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }

    /**
     * Turns an Arr API failure into an exception that carries only the failure's safe message.
     */
    internal fun <T> ArrApiResult<T>.managementValue(): T = when (this) {
        is ArrApiResult.Success -> value
        is ArrApiResult.Failure -> throw IllegalStateException(failure.safeMessage)
    }

    /**
     * The generation is taken before probing and checked again once the probe is Compatible, so a
     * configuration swap during the probe cancels the call instead of refreshing with the new
     * adapter.
     */
    private suspend fun refreshService(serviceId: ServiceId, requested: SyncScope): Result<Unit> = try {
        val configurationGeneration = requireConfigurationGeneration(serviceId)
        when (val probe = registry.negotiate(serviceId)) {
            is ProbeResult.Compatible -> {
                ensureConfigurationGeneration(serviceId, configurationGeneration)
                val adapter = registry.adapter(serviceId)
                    ?: throw IllegalStateException("Service adapter is unavailable")
                refreshFromAdapter(serviceId, requested, adapter, configurationGeneration)
                Result.success(Unit)
            }
            is ProbeResult.Incompatible -> throw IllegalStateException(probe.reason)
            is ProbeResult.Unreachable -> throw IllegalStateException(probe.failure.safeMessage)
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        Result.failure(error)
    }

    // Entity refreshes are snapshots of one service scope, not additive page
    // results. Continuation pages are collected before reconciliation so stale
    // episodes or items outside page one cannot survive the refresh. The
    // calendar and attention scopes are explicit exceptions.
    private suspend fun refreshFromAdapter(
        serviceId: ServiceId,
        scope: SyncScope,
        adapter: ServiceAdapter,
        generation: String,
    ): RepositoryDelta {
        // The epoch is read before the locks are awaited, so a maintenance run while this refresh
        // waits in line also fences it.
        val epoch = cacheWriteEpoch.get()
        return withEntityRefreshLocks(serviceId, scope) {
            ensureConfigurationGeneration(serviceId, generation)
            ensureCacheWriteEpoch(epoch)
            var result = RepositoryDelta()
            val collected = linkedSetOf<ItemRef>()
            var cursor: SyncCursor? = null
            var pages = 0
            do {
                val batch = adapter.refresh(scope, cursor)
                ensureConfigurationGeneration(serviceId, generation)
                ensureCacheWriteEpoch(epoch)
                // Refs from every page are gathered, so that reconciliation removes only items
                // absent from the whole response, not just from page one.
                collected += batch.upserts.map { it.ref }
                result += persist(batch, serviceId, generation, epoch)
                cursor = batch.nextCursor
                pages += 1
                // The counter has already been incremented here, so a response needing a 101st
                // page fails with IllegalArgumentException. Pages persisted before that remain,
                // but reconciliation does not run.
                require(pages <= 100) { "The service returned too many continuation pages" }
            } while (cursor != null)
            // Any Kinds scope that includes all three of MOVIE, SERIES and EPISODE counts as a
            // calendar scope, even with extra kinds. Full is not a Kinds scope and therefore
            // always reconciles.
            val calendarScope = scope is SyncScope.Kinds &&
                scope.kinds.containsAll(setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE))
            if (!calendarScope && scope != SyncScope.Attention) {
                result += RepositoryDelta(
                    reconcileEntities(serviceId, scope, collected, generation, epoch),
                )
            }
            // The widget is rebuilt after every completed refresh, whatever its scope.
            updateWidget()
            result
        }
    }

    // Removes cached entities of the scope that the refresh did not return;
    // yields the number of affected entities.
    private suspend fun reconcileEntities(
        serviceId: ServiceId,
        scope: SyncScope,
        seen: Set<ItemRef>,
        generation: String,
        cacheEpoch: Long,
    ): Int = persistenceMutex.withLock {
        ensureConfigurationGeneration(serviceId, generation)
        ensureCacheWriteEpoch(cacheEpoch)
        val stale = withContext(Dispatchers.IO) {
            // The three-argument call cannot resolve to this five-parameter method, so it reaches
            // a different function, which returns the refs it removed.
            reconcileEntities(scope, serviceId, seen)
        }
        // The removed refs are published as deletions, so the presentation cache rebuilds the
        // facet of each affected kind.
        publishPresentationBatch(SyncBatch(emptyList(), stale.toSet(), emptyList(), null, clock.instant()), serviceId)
        stale.size
    }

    // Writes a sync batch to the cache under the persistence mutex, publishes its
    // presentation records and then runs cache maintenance.
    private suspend fun persist(
        batch: SyncBatch,
        serviceId: ServiceId,
        generation: String,
        cacheEpoch: Long,
    ): RepositoryDelta =
        persistenceMutex.withLock {
            ensureConfigurationGeneration(serviceId, generation)
            ensureCacheWriteEpoch(cacheEpoch)
            val delta =
                withContext(Dispatchers.IO) {
                    // Encrypted rows are written before presentation records are published,
                    // because facet rebuilds in publishPresentationBatch read the store after the
                    // batch has been applied.
                    persistDelta(batch, serviceId)
                }
            publishPresentationBatch(batch, serviceId)
            val maintenance =
                withContext(Dispatchers.IO) {
                    val policy = settings.settings.value.cache
                    cacheMaintenance.applyDetailed(policy) {
                        cacheWriteEpoch.incrementAndGet()
                    }
                }
            // This repeats applyCachePolicy's follow-up steps inline, since applyCachePolicy would
            // try to take the persistence lock that is already held here.
            if (maintenance.result is CacheMaintenanceResult.Complete) {
                resolvedArtworkLoader.clearMemory()
                entityRevision.value = entityRevision.value + 1L
                timelineRevision.value = timelineRevision.value + 1L
                updateWidget()
            }
            // When maintenance invalidated facets, a coordinator invalidation is launched and this
            // refresh is cancelled after its batch has been written. The exception stops the
            // remaining pages and the reconciliation in refreshFromAdapter.
            if (maintenance.invalidatedFacets.isNotEmpty()) {
                foregroundCoordinator?.launchInvalidation(
                    targets = maintenance.invalidatedFacets.toForegroundTargets(),
                    generations = configurationGenerations,
                )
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
        val cache = presentationCache ?: return
        // Without a presentation cache, or without a generation for the service in it, nothing is
        // published.
        val generation = cache.configurationGeneration(serviceId) ?: return
        try {
            // Upserts that have no presentation form are skipped, and the rest are sent 200 at a
            // time; for example, 450 records are sent as chunks of 200, 200 and 50.
            batch.upserts
                .mapNotNull { it.toPresentationRecordOrNull() }
                .chunked(200)
                .forEach { chunk ->
                    cache.publishEntityChunk(
                        serviceId = serviceId,
                        configurationGeneration = generation,
                        records = chunk,
                    )
                }
            // A deleted entity leaves with its kind's facet, replaced in one transaction by what the
            // encrypted store holds of that kind once the batch is applied there.
            batch.deleted.map { it.kind }.distinct().forEach { kind ->
                val records = withContext(Dispatchers.IO) { entities.list(serviceId, setOf(kind)) }
                    .mapNotNull { it.toPresentationRecordOrNull() }
                val at = batch.reconciledAt
                val refresh = PresentationRefreshRecord(serviceId, generation, kind.name, at, at, 0, null, "CACHED")
                cache.replaceEntityFacet(serviceId, generation, kind, records, refresh)
            }
            batch.timelineEvents
                .mapNotNull { it.toPresentationRecordOrNull() }
                .chunked(200)
                .forEach { chunk ->
                    cache.publishTimelineChunk(
                        serviceId = serviceId,
                        configurationGeneration = generation,
                        records = chunk,
                    )
                }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other error from publication is reduced to one generic ForegroundRefreshFailure,
            // so its message cannot carry store details.
            throw ForegroundRefreshFailure("Cached presentation publication failed")
        }
    }

    /**
     * Covers every service with a generation. Each gets its detail facets without PROBE, or
     * SERVICE_DATA when the kind is unknown or nothing else remains. For example, Radarr gets
     * {LIBRARY_MOVIES, QUEUE, CALENDAR}, and a kind with only PROBE gets {SERVICE_DATA}.
     */
    private fun cacheInvalidationTargets(): Map<ServiceId, Set<ForegroundFacet>> =
        configurationGenerations.mapValues { (serviceId, _) ->
            val service = registry.services.value[serviceId]
            service?.configuration?.kind
                ?.let(::serviceDetailFacets)
                ?.minus(ForegroundFacet.PROBE)
                ?.takeIf(Set<ForegroundFacet>::isNotEmpty)
                ?: setOf(ForegroundFacet.SERVICE_DATA)
        }

    /**
     * Refreshes read this before anything else, so a service that is still loading fails with a
     * readable message instead of running unfenced.
     */
    internal fun requireConfigurationGeneration(serviceId: ServiceId): String =
        configurationGenerations[serviceId]
            ?: throw ForegroundRefreshFailure("The saved service configuration is not ready")

    /**
     * The fence throws CancellationException rather than a failure, so callers that rethrow
     * cancellation abandon the stale response without reporting an error.
     */
    private fun ensureCacheWriteEpoch(expected: Long) {
        if (cacheWriteEpoch.get() != expected) {
            throw CancellationException("Encrypted cache maintenance fenced an older response")
        }
    }

    /**
     * A removed service also fails this check, since a missing entry never equals the captured
     * generation.
     */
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
        // Full and Attention lock every kind, and other scopes lock only their own kinds, sorted
        // by ordinal. Every caller therefore acquires overlapping locks in the same order; for
        // example, {EPISODE, SERIES} and {SERIES, EPISODE} both lock in ordinal order.
        val kinds = when (scope) {
            SyncScope.Full, SyncScope.Attention -> ItemKind.entries
            is SyncScope.Item -> listOf(scope.ref.kind)
            is SyncScope.Kinds -> scope.kinds.sortedBy(ItemKind::ordinal)
        }.distinct()
        // computeIfAbsent creates each mutex at most once per key, even when two refreshes ask at
        // the same time.
        val locks = kinds.map { kind ->
            entityRefreshLocks.computeIfAbsent(serviceId to kind) { Mutex() }
        }
        // Locks are taken one after another in list order and released in reverse once the block finishes.
        suspend fun acquire(index: Int): T = if (index == locks.size) block() else {
            val mutex = locks[index]
            mutex.withLock { acquire(index + 1) }
        }
        return acquire(0)
    }

    internal suspend fun dashboardData(registered: Map<ServiceId, RegisteredService>): DashboardData {
        // Every entity of the registered services is read once, and all dashboard sections are
        // derived from that one list.
        val snapshots = readEntities(registered.keys, SyncScope.Full)
        val names = registered.mapValues { it.value.configuration.displayName }

        val serviceHealth = registered.values.map { service ->
            val id = service.configuration.serviceId
            val state = service.state.dashboardState()
            // The detail prefers the service's safe message, then its version, then a prompt to
            // refresh.
            DashboardServiceHealth(
                serviceId = id,
                label = service.configuration.displayName,
                kind = service.configuration.kind,
                state = state,
                detail = service.safeMessage ?: service.version?.let { "Version $it" }
                    ?: "Configured; refresh to negotiate capabilities",
                null,
            )
        }

        // States are compared in lowercase. For example, download rates of 1048576 and 524288
        // bytes per second add up to "1.5 MiB/s", while a total of zero gives no label.
        val queueSummaries = snapshots
            .filter { it.ref.kind == ItemKind.DOWNLOAD }
            .groupBy { it.ref.serviceId }
            .map { (id, items) ->
                DashboardQueueSummary(
                    serviceId = id,
                    serviceLabel = names[id] ?: id.value,
                    pendingCount = items.count { it.coarseState.lowercase() in setOf("queued", "paused", "stopped") },
                    activeCount = items.count { it.coarseState.lowercase() in setOf("downloading", "seeding", "extracting", "verifying") },
                    transferRate = items.sumOf { it.number("downloadRateBytesPerSecond")?.toLong() ?: 0L }.takeIf { it > 0 }?.let { rateLabel(it) },
                    updatedAt = items.maxOfOrNull { it.updatedAt },
                )
            }

        // Only the media kinds listed here are included, and only items with a sort time. Past
        // items are not filtered out, and the 50 earliest are kept.
        val calendar = snapshots
            .mapNotNull { item ->
                val sortTime = item.sortTime ?: return@mapNotNull null
                if (item.ref.kind !in setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE, ItemKind.ALBUM, ItemKind.BOOK)) return@mapNotNull null
                DashboardCalendarEntry(
                    ref = item.ref,
                    serviceId = item.ref.serviceId,
                    serviceLabel = names[item.ref.serviceId] ?: item.ref.serviceId.value,
                    title = item.title(),
                    subtitle = item.text("episodeLabel"),
                    sortTime = sortTime,
                    downloadState = item.dashboardDownloadState(),
                )
            }
            .sortedBy { it.sortTime }
            .take(50)

        // For example, with two compatible services and one unreachable one, the state is PARTIAL.
        // With none compatible but one unreachable, it is OFFLINE, and with only incompatible or
        // probing services, it is ERROR.
        val status = when {
            registered.isEmpty() -> DashboardConnectionState.UNKNOWN
            registered.values.all { it.state == RegistryConnectionState.COMPATIBLE } -> DashboardConnectionState.ONLINE
            registered.values.any { it.state == RegistryConnectionState.COMPATIBLE } -> DashboardConnectionState.PARTIAL
            registered.values.any { it.state == RegistryConnectionState.UNREACHABLE } -> DashboardConnectionState.OFFLINE
            else -> DashboardConnectionState.ERROR
        }

        // Only online services offer quick actions, each one from a capability its adapter reports.
        val quickActions = registered.values
            .filter { it.state == RegistryConnectionState.COMPATIBLE }
            .flatMap { it.dashboardQuickActions() }

        // The last successful refresh is the newest updatedAt among all cached entities, and it is
        // null when nothing is cached.
        return DashboardData(
            connectionState = status,
            services = serviceHealth,
            queues = queueSummaries,
            calendarEntries = calendar,
            quickActions = quickActions,
            lastSuccessfulRefresh = snapshots.maxOfOrNull { it.updatedAt },
        )
    }

    /**
     * Services without a download family are left out. Each client's cached downloads are mapped
     * with operations taken from its available capabilities.
     */
    internal suspend fun downloadSnapshots(registered: Map<ServiceId, RegisteredService>): List<DownloadClientSnapshot> = registered.values.mapNotNull { service ->
            val family = service.configuration.kind.downloadFamily() ?: return@mapNotNull null
            val downloadItems = withContext(Dispatchers.IO) { entities.list(service.configuration.serviceId, setOf(ItemKind.DOWNLOAD)) }
            val operations = service.capabilities.toOperations()
            val entries = downloadItems.map { snapshot -> snapshot.toDownloadEntry(operations) }
            // The last successful queue refresh is asked for only when the service has a
            // generation and a coordinator is attached; otherwise it stays null.
            val lastSuccess = configurationGenerations[service.configuration.serviceId]?.let { generation ->
                withContext(Dispatchers.IO) { foregroundCoordinator?.lastSuccessAt(service.configuration.serviceId, generation, ForegroundFacet.QUEUE) }
            }
            DownloadClientSnapshot(
                client = DownloadClientRef(
                    serviceId = service.configuration.serviceId,
                    label = service.configuration.displayName,
                    family = family,
                    transport = if (family in setOf(DownloadClientFamily.SABNZBD, DownloadClientFamily.NZBGET)) DownloadProtocol.USENET else DownloadProtocol.TORRENT,
                ),
                connection = when (service.state) {
                    RegistryConnectionState.PROBING, RegistryConnectionState.CONFIGURED -> ClientConnection.Connecting
                    RegistryConnectionState.COMPATIBLE -> ClientConnection.Online
                    else -> ClientConnection.Offline(service.safeMessage ?: "Connection unavailable")
                },
                queue = entries.filterNot(DownloadEntry::isHistory),
                history = entries.filter(DownloadEntry::isHistory),
                capabilities = operations,
                historyCapability = service.capabilities.toHistoryCapability(),
                lastUpdatedAt = lastSuccess,
                isCached = (entries.isNotEmpty() || lastSuccess != null) && (service.state != RegistryConnectionState.COMPATIBLE || lastSuccess == null),
                queueIsAuthoritative = lastSuccess != null && service.state == RegistryConnectionState.COMPATIBLE,
            )
        }

    /**
     * Only Radarr and Sonarr services feed the widget. Items that are due now or later are kept,
     * sorted by due time, and cut to the three earliest, with titles shortened to 160 characters.
     */
    private suspend fun updateWidget() {
        val services = configurations.list().associateBy { it.serviceId }
        val items = readEntities(
            services.keys,
            SyncScope.Kinds(setOf(ItemKind.MOVIE, ItemKind.EPISODE, ItemKind.SERIES)),
        ).mapNotNull { item ->
            val dueAt = item.sortTime ?: return@mapNotNull null
            val service = services[item.ref.serviceId] ?: return@mapNotNull null
            val serviceKind = when (service.kind) {
                ServiceKind.RADARR -> "radarr"
                ServiceKind.SONARR -> "sonarr"
                else -> return@mapNotNull null
            }
            val kind = when (item.ref.kind) {
                ItemKind.MOVIE -> UpcomingMediaKind.MOVIE
                ItemKind.SERIES -> UpcomingMediaKind.SERIES
                ItemKind.EPISODE -> UpcomingMediaKind.EPISODE
                else -> return@mapNotNull null
            }
            UpcomingMediaWidgetItem(
                serviceRoute = serviceKind,
                kind = kind,
                localServiceId = item.ref.serviceId.value,
                remoteId = item.ref.remoteId.value,
                title = item.title().take(160),
                dueAt = dueAt,
            )
        }.filter { !it.dueAt.isBefore(clock.instant()) }
            .sortedBy(UpcomingMediaWidgetItem::dueAt)
            .take(3)
        withContext(Dispatchers.IO) { widgetUpdater.update(UpcomingMediaWidgetSnapshot(clock.instant(), items)) }
    }

    // Maps the generic "download.*" parameters onto the parameter names the download clients expect.
    private fun translateDownloadAction(action: ServiceAction): ServiceAction {
        // A missing, non-text or unknown download.operation returns the action unchanged.
        val operation = (action.parameters["download.operation"] as? ActionValue.Text)?.value
            ?.let { raw -> runCatching { DownloadOperation.valueOf(raw) }.getOrNull() }
            ?: return action
        val value = (action.parameters["download.value"] as? ActionValue.Text)?.value
        // The lane is carried over under its plain name, whatever the operation.
        val parameters = buildMap<String, ActionValue> {
            (action.parameters["download.lane"] as? ActionValue.Text)?.let { put("lane", it) }
            when (operation) {
                DownloadOperation.ADD_URL -> value?.let { put("sourceUrl", ActionValue.Text(it)) }

                DownloadOperation.ADD_FILE -> {
                    (action.parameters["download.file"] as? ActionValue.Bytes)?.let { file ->
                        put("nzbFile", file)
                        // The same bytes are placed under both file parameter names.
                        put("torrentFile", file)
                    }
                    (action.parameters["download.name"] as? ActionValue.Text)
                        ?.let { put("name", it) }
                }

                DownloadOperation.RENAME -> value?.let { put("name", ActionValue.Text(it)) }
                DownloadOperation.SET_CATEGORY -> value?.let { put("category", ActionValue.Text(it)) }
                DownloadOperation.SET_TAGS -> value?.let { put("labels", ActionValue.Text(it)) }
                // Named priorities are mapped by priorityValue; for example, "high" becomes 1 and
                // "top" becomes 7.
                DownloadOperation.SET_PRIORITY -> value?.let { put("priority", ActionValue.Number(priorityValue(it))) }
                DownloadOperation.MOVE -> value?.let { put("position", ActionValue.Text(it)) }
                DownloadOperation.SET_DOWNLOAD_PATH -> value?.let { put("downloadPath", ActionValue.Text(it)) }
                DownloadOperation.FORCE_START -> put("force", ActionValue.Flag(true))
                DownloadOperation.DELETE_WITH_DATA -> put("deleteData", ActionValue.Flag(true))
                DownloadOperation.SET_SPEED_LIMITS -> parseLimits(value).forEach { (key, limit) ->
                    put(key, ActionValue.Number(limit))
                }

                else -> value?.let { put("download.value", ActionValue.Text(it)) }
            }
        }
        // Only the keys built above remain; every original parameter, download.operation included,
        // is dropped.
        return action.copy(parameters = parameters)
    }

    // Reads non-negative download/upload limits; unknown keys and malformed entries are skipped.
    private fun parseLimits(value: String?): Map<String, Long> = (value.orEmpty()).split('\n')
        .mapNotNull { line ->
            val parsed = line.split(':', limit = 2).getOrNull(1)?.trim()
                ?.toLongOrNull()
                ?.takeIf { it >= 0 }
                ?: return@mapNotNull null
            // The name is matched without regard to case after trimming. For example, "Download:
            // 1024\nupload: -5\nfoo: 3" yields only downloadLimitBytesPerSecond = 1024, because
            // negative values and unknown names are skipped.
            val key = when (line.split(':', limit = 2)[0].trim().lowercase(Locale.ROOT)) {
                "download" -> "downloadLimitBytesPerSecond"
                "upload" -> "uploadLimitBytesPerSecond"
                else -> return@mapNotNull null
            }
            key to parsed
        }
        .toMap()

    internal companion object {
        private const val AGGREGATE_REFRESH_WAIT_MILLIS = 55000L
        private const val MAX_ADAPTER_SYNC_PAGES = 100
        private const val PRESENTATION_MIGRATION_CHUNK_SIZE = 200
        // Names the SharedPreferences file that holds the layout, grouping, sort, compact flag and
        // saved filters.
        const val PREFERENCES_KEY = "nzb720.arr-library-ui"
        const val SAVED_FILTERS_KEY = "saved"
        // saveArrLibraryPreferences keeps at most this many saved filters.
        const val MAX_SAVED_FILTERS = 20

        // Capabilities outside this set are removed from the capabilities reported in a management
        // snapshot.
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

/**
 * Combines the revision with the services so that each revision bump produces a new value, which
 * mapLatest then recomputes.
 */
private data class DashboardSnapshot(
    val revision: Long,
    val services: Map<ServiceId, RegisteredService>
)

/**
 * In a history-lane entry, only operations from this set stay available.
 */
private val HISTORY_DOWNLOAD_OPERATIONS = setOf(
    DownloadOperation.RETRY,
    DownloadOperation.REDOWNLOAD,
    DownloadOperation.REPROCESS,
    DownloadOperation.DELETE,
    DownloadOperation.PURGE,
    DownloadOperation.ARCHIVE,
)

/**
 * Looks only at the mapped lane, whereas the snapshot form below also treats finished or failed
 * states as history.
 */
private fun DownloadEntry.isHistory(): Boolean =
    lane == DownloadLane.HISTORY

private suspend fun <T> resultPropagatingCancellation(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        Result.failure(error)
    }

/**
 * Only ACCEPTED and COMPLETED outcomes lead to any follow-up. For example, a completed DELETE of a
 * movie removes it locally without a network call, while a DELETE of a download refreshes that
 * item. An ADD refreshes the whole service, and an untargeted action refreshes the Attention
 * scope.
 */
internal suspend fun reconcileCompletedActionCache(
    action: ServiceAction,
    result: ActionResult,
    removeCompletedItem: suspend (ItemRef) -> Unit,
    refresh: suspend (SyncScope) -> Result<Unit>,
) {
    if (result.outcome !in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED)) return
    val target = action.target
    if (
        result.outcome == ActionOutcome.COMPLETED &&
        action.type == ActionType.DELETE &&
        target != null &&
        target.kind != ItemKind.DOWNLOAD
    ) {
        removeCompletedItem(target)
        return
    }
    val scope = when {
        action.type == ActionType.ADD -> SyncScope.Full
        target != null -> SyncScope.Item(target)
        else -> SyncScope.Attention
    }
    refresh(scope)
}

/**
 * Matches the term against the title or the subtitle without regard to case. The subtitle falls
 * back to "seriesTitle", and the result is always marked as cached.
 */
internal fun EntitySnapshot.toSearchResult(term: String): SearchResult? {
    val title = title()
    val subtitle = text("subtitle") ?: text("seriesTitle")
    if (!title.contains(term, ignoreCase = true) && subtitle?.contains(term, ignoreCase = true) != true) return null
    return SearchResult(
        item = ref,
        sourceServiceId = ref.serviceId,
        title = title,
        subtitle = subtitle,
        freshness = updatedAt,
        cached = true,
        emptySet(),
    )
}

/**
 * Falls back from "title" to "episodeTitle" and then to the remote id, so a title is always
 * present.
 */
private fun EntitySnapshot.title(): String =
    text("title") ?: text("episodeTitle") ?: ref.remoteId.value

private fun EntitySnapshot.text(key: String): String? =
    (payload[key] as? EntityValue.Text)?.value

private fun EntitySnapshot.number(key: String): Double? =
    (payload[key] as? EntityValue.Number)?.value

private fun EntitySnapshot.flag(key: String): Boolean? =
    (payload[key] as? EntityValue.Flag)?.value

/**
 * Failure and progress states come first. Otherwise an item counts as AVAILABLE when it has a file
 * or a finished state; for example, "Imported" with hasFile true is AVAILABLE, and without the
 * file it is UNKNOWN.
 */
private fun EntitySnapshot.dashboardDownloadState(): DashboardDownloadState =
    when (coarseState.lowercase()) {
        "failed", "error", "warning" -> DashboardDownloadState.FAILED
        "downloading", "seeding" -> DashboardDownloadState.DOWNLOADING
        "queued", "paused", "stopped" -> DashboardDownloadState.QUEUED
        else -> if (flag("hasFile") == true || coarseState.lowercase() in setOf("available", "completed", "downloaded")) {
            DashboardDownloadState.AVAILABLE
        } else {
            DashboardDownloadState.UNKNOWN
        }
    }

/**
 * The service-wide actions the dashboard offers: an Arr search for everything missing, a download
 * client's pause and resume of all its items, and an Unraid server's update check and update of
 * every container, which its adapter takes only as a confirmed destructive action.
 */
private fun RegisteredService.dashboardQuickActions(): List<DashboardQuickAction> {
    val id = configuration.serviceId
    val name = configuration.displayName
    // Only capabilities marked available are counted. Each action key is prefixed with the service
    // id, so keys stay unique across services, and no action carries a target.
    val available = capabilities.filter(Capability::available).map(Capability::key).toSet()
    fun quickAction(key: String, label: String, description: String, type: ActionType, destructive: Boolean = false) =
        DashboardQuickAction("${id.value}:$key", label, description, id, ServiceAction(type, null, destructive = destructive))
    return listOfNotNull(
        quickAction("search-missing", "Search missing", "Search $name's indexers for every missing item.", ActionType.SEARCH)
            .takeIf { configuration.kind in setOf(ServiceKind.RADARR, ServiceKind.SONARR) && "commands" in available },
        quickAction("pause-all", "Pause all", "Pause every download on $name.", ActionType.PAUSE)
            .takeIf { "globalPause" in available },
        quickAction("resume-all", "Resume all", "Resume every download on $name.", ActionType.RESUME)
            .takeIf { "globalResume" in available },
        quickAction("check-updates", "Check for updates", "Ask $name which containers have updates.", ActionType.CHECK_UPDATES)
            .takeIf { "unraid.docker.check-updates" in available },
        quickAction("update-all", "Update all containers", "Update every container on $name; each one restarts.", ActionType.UPDATE_ALL, destructive = true)
            .takeIf { "unraid.docker.update-all" in available },
    )
}

/**
 * CONFIGURED and PROBING both show as UNKNOWN, because no probe result exists yet.
 */
private fun RegistryConnectionState.dashboardState(): DashboardConnectionState =
    when (this) {
        RegistryConnectionState.COMPATIBLE -> DashboardConnectionState.ONLINE
        RegistryConnectionState.UNREACHABLE -> DashboardConnectionState.OFFLINE
        RegistryConnectionState.INCOMPATIBLE -> DashboardConnectionState.ERROR
        RegistryConnectionState.CONFIGURED,
        RegistryConnectionState.PROBING -> DashboardConnectionState.UNKNOWN
    }

/**
 * These map-based readers mirror the snapshot extensions above. A value of the wrong EntityValue
 * type reads as null, or as an empty list for text lists.
 */
private fun textValue(payload: Map<String, EntityValue>, key: String): String? =
    (payload[key] as? EntityValue.Text)?.value

private fun numberValue(payload: Map<String, EntityValue>, key: String): Double? =
    (payload[key] as? EntityValue.Number)?.value

private fun flagValue(payload: Map<String, EntityValue>, key: String): Boolean? =
    (payload[key] as? EntityValue.Flag)?.value

private fun textListValue(payload: Map<String, EntityValue>, key: String): List<String> =
    (payload[key] as? EntityValue.TextList)?.value.orEmpty()

/**
 * Kinds that map to null are not download clients and are skipped by downloadSnapshots.
 */
private fun ServiceKind.downloadFamily(): DownloadClientFamily? =
    when (this) {
        ServiceKind.SABNZBD -> DownloadClientFamily.SABNZBD
        ServiceKind.NZBGET -> DownloadClientFamily.NZBGET
        ServiceKind.QBITTORRENT -> DownloadClientFamily.QBITTORRENT
        ServiceKind.TRANSMISSION -> DownloadClientFamily.TRANSMISSION
        ServiceKind.DELUGE -> DownloadClientFamily.DELUGE
        ServiceKind.UTORRENT -> DownloadClientFamily.UTORRENT
        ServiceKind.RTORRENT -> DownloadClientFamily.RTORRENT
        else -> null
    }

/**
 * Uses the first capability named "history" in any letter case. When it is absent, history is
 * Unknown rather than Unavailable.
 */
private fun List<Capability>.toHistoryCapability(): HistoryCapability {
    val history = firstOrNull { it.key.equals("history", ignoreCase = true) }
        ?: return HistoryCapability.Unknown
    return if (history.available) HistoryCapability.Available else HistoryCapability.Unavailable(
        history.explanation ?: "History is unavailable for this configured client."
    )
}

/**
 * Keys are lowercased before matching, and keys that are not listed add nothing. Three different
 * limit keys all grant SET_SPEED_LIMITS.
 */
private fun List<Capability>.toOperations(): Set<DownloadOperation> = buildSet {
    for (capability in this@toOperations) {
        if (!capability.available) continue
        when (capability.key.lowercase()) {
            "pause" -> add(DownloadOperation.PAUSE)
            "resume" -> add(DownloadOperation.RESUME)
            "redownload" -> add(DownloadOperation.REDOWNLOAD)
            "delete" -> add(DownloadOperation.DELETE)
            "start" -> add(DownloadOperation.START)
            "reorder" -> add(DownloadOperation.MOVE)
            "priority" -> add(DownloadOperation.SET_PRIORITY)
            "retry" -> add(DownloadOperation.RETRY)
            "category" -> add(DownloadOperation.SET_CATEGORY)
            "downloadlimit", "uploadlimit", "speedlimit" -> add(DownloadOperation.SET_SPEED_LIMITS)
            "globalpause" -> add(DownloadOperation.GLOBAL_PAUSE)
            "globalresume" -> add(DownloadOperation.GLOBAL_RESUME)
            "rename" -> add(DownloadOperation.RENAME)
            "path" -> add(DownloadOperation.SET_DOWNLOAD_PATH)
            "postprocess" -> add(DownloadOperation.POST_PROCESS)
            "reprocess" -> add(DownloadOperation.REPROCESS)
            "purge" -> add(DownloadOperation.PURGE)
            "archive" -> add(DownloadOperation.ARCHIVE)
            "addurl" -> add(DownloadOperation.ADD_URL)
            "addfile" -> add(DownloadOperation.ADD_FILE)
            "forcestart" -> add(DownloadOperation.FORCE_START)
            "reannounce" -> add(DownloadOperation.REANNOUNCE)
            "recheck" -> add(DownloadOperation.RECHECK)
            "addtracker" -> add(DownloadOperation.ADD_TRACKER)
            "removetracker" -> add(DownloadOperation.REMOVE_TRACKER)
            "setlabels" -> add(DownloadOperation.SET_TAGS)
            "deletedata" -> add(DownloadOperation.DELETE_WITH_DATA)
        }
    }
}

/**
 * For example, 1000 total and 250 remaining bytes give 750 downloaded, while 1000 total with
 * progress 0.4 and no remaining count gives 400. A remaining count larger than the total gives 0,
 * and without a total nothing is counted.
 */
internal fun EntitySnapshot.toDownloadEntry(operations: Set<DownloadOperation>): DownloadEntry {
    val total = number("sizeBytes")?.toLong()
    val remaining = number("remainingBytes")?.toLong()
    val downloaded = when {
        total != null && remaining != null -> (total - remaining).coerceAtLeast(0)
        total != null -> ((number("progress") ?: 0.0) * total).toLong().coerceAtLeast(0)
        else -> 0L
    }
    val item = ref
    return DownloadEntry(
        ref = item,
        title = title(),
        state = when (coarseState.lowercase()) {
            "queued" -> DownloadItemState.QUEUED
            "downloading" -> DownloadItemState.DOWNLOADING
            "paused" -> DownloadItemState.PAUSED
            "stopped" -> DownloadItemState.PAUSED
            "extracting" -> DownloadItemState.EXTRACTING
            "repairing" -> DownloadItemState.EXTRACTING
            "verifying" -> DownloadItemState.VERIFYING
            "checking" -> DownloadItemState.VERIFYING
            "hashing" -> DownloadItemState.VERIFYING
            "seeding" -> DownloadItemState.SEEDING
            "completed" -> DownloadItemState.COMPLETED
            "downloaded" -> DownloadItemState.COMPLETED
            "success" -> DownloadItemState.COMPLETED
            "warning" -> DownloadItemState.WARNING
            "failed", "error" -> DownloadItemState.FAILED
            else -> DownloadItemState.UNKNOWN
        },
        progress = DownloadProgress(
            downloadedBytes = downloaded,
            totalBytes = total,
            rateBytesPerSecond = number("downloadRateBytesPerSecond")?.toLong()?.coerceAtLeast(0) ?: 0,
        ),
        lane = if (isHistory()) DownloadLane.HISTORY else DownloadLane.QUEUE,
        queuePosition = number("queuePosition")?.toInt(),
        category = text("category"),
        priority = number("priority")?.let {
            // For example, -1 is LOW, 0 NORMAL, 0.5 and 1 HIGH, and 7 FORCE, which matches the
            // numbers priorityValue produces.
            when {
                it < 0.0 -> DownloadPriority.LOW
                it > 1.0 -> DownloadPriority.FORCE
                it > 0.0 -> DownloadPriority.HIGH
                else -> DownloadPriority.NORMAL
            }
        },
        addedAt = sortTime,
        completedAt = if (isHistory()) sortTime else null,
        error = text("error"),
        // Items explicitly in the history lane only keep history operations; queue items lose the retry-style ones.
        availableOperations = if (text("lane").equals("history", ignoreCase = true)) {
            operations.intersect(HISTORY_DOWNLOAD_OPERATIONS)
        } else {
            operations - setOf(
                DownloadOperation.RETRY,
                DownloadOperation.REDOWNLOAD,
                DownloadOperation.REPROCESS,
            )
        },
    )
}

/**
 * An item belongs to history when its lane says so, or when its state is finished, failed or
 * warning, even if its lane text says otherwise.
 */
private fun EntitySnapshot.isHistory(): Boolean =
    text("lane").equals("history", ignoreCase = true) ||
        coarseState.lowercase() in setOf("completed", "downloaded", "success", "failed", "error", "warning")

/**
 * For example, "Top" gives 7, " low " gives -1, "3" gives 3, and an unparsable word gives 0.
 */
private fun priorityValue(value: String): Long =
    when (value.trim().lowercase()) {
        "force", "top" -> 7
        "high" -> 1
        "normal" -> 0
        "low", "bottom" -> -1
        else -> value.trim().toLongOrNull() ?: 0
    }

/**
 * Binary units are used, with one decimal place in the default locale's format. For example, 1536
 * gives "1.5 KiB/s" and 1000 gives "1000 B/s".
 */
private fun rateLabel(bytesPerSecond: Long): String =
    when {
        bytesPerSecond >= 1_048_576 -> "%.1f MiB/s".format(bytesPerSecond / 1_048_576.0)
        bytesPerSecond >= 1_024 -> "%.1f KiB/s".format(bytesPerSecond / 1_024.0)
        else -> "$bytesPerSecond B/s"
    }

/**
 * Visible cards come first, in their normalized order, followed by hidden keys in enum order, and
 * positions are numbered from 0. For example, with four keys and visible order [third, first], the
 * third key gets 0, the first gets 1, and the other two follow, disabled.
 */
internal fun DashboardPreferences.toCardConfiguration(): List<DashboardCardConfiguration> {
    val normalized = normalizeDashboardPreferences(visibleCards, order)
    val visible = normalized.order.map { DashboardCardKey.valueOf(it.name) }
    val hidden = DashboardCardKey.entries.filterNot(visible::contains)
    val keys = visible + hidden
    return keys.mapIndexed { index, key ->
        DashboardCardConfiguration(key = key, enabled = key in visible, order = index)
    }
}

/**
 * Facet names that match no ForegroundFacet are dropped, and services left with no facets are
 * removed from the map.
 */
internal fun Map<ServiceId, Set<String>>.toForegroundTargets(): Map<ServiceId, Set<ForegroundFacet>> =
    mapValues { (_, names) ->
        names.mapNotNullTo(linkedSetOf()) { runCatching { ForegroundFacet.valueOf(it) }.getOrNull() }
    }.filterValues { it.isNotEmpty() }

/**
 * Download clients refresh only their queue, Radarr and Sonarr refresh library, queue and
 * calendar, Lidarr and Readarr refresh only their library, and every other kind is only probed.
 */
internal fun foregroundFacets(kind: ServiceKind): Set<ForegroundFacet> =
    when (kind) {
        ServiceKind.SABNZBD,
        ServiceKind.NZBGET,
        ServiceKind.QBITTORRENT,
        ServiceKind.TRANSMISSION,
        ServiceKind.DELUGE,
        ServiceKind.UTORRENT,
        ServiceKind.RTORRENT,
        -> setOf(ForegroundFacet.PROBE, ForegroundFacet.QUEUE)
        ServiceKind.RADARR -> setOf(
            ForegroundFacet.PROBE,
            ForegroundFacet.LIBRARY_MOVIES,
            ForegroundFacet.QUEUE,
            ForegroundFacet.CALENDAR,
        )
        ServiceKind.SONARR -> setOf(
            ForegroundFacet.PROBE,
            ForegroundFacet.LIBRARY_SERIES_EPISODES,
            ForegroundFacet.QUEUE,
            ForegroundFacet.CALENDAR,
        )
        ServiceKind.LIDARR -> setOf(ForegroundFacet.PROBE, ForegroundFacet.LIBRARY_MUSIC)
        ServiceKind.READARR -> setOf(ForegroundFacet.PROBE, ForegroundFacet.LIBRARY_BOOKS)
        else -> setOf(ForegroundFacet.PROBE)
    }

/**
 * Warmup after a configuration change skips the calendar facet and keeps every other facet of the
 * kind.
 */
internal fun configurationWarmupFacets(kind: ServiceKind): Set<ForegroundFacet> =
    foregroundFacets(kind) - ForegroundFacet.CALENDAR

/**
 * Kinds that are only probed gain SERVICE_DATA, so a detail refresh still pulls their full data.
 */
internal fun serviceDetailFacets(kind: ServiceKind): Set<ForegroundFacet> {
    val base = foregroundFacets(kind)
    return if (base == setOf(ForegroundFacet.PROBE)) base + ForegroundFacet.SERVICE_DATA else base
}

/**
 * Counts as ONLINE only when the active network both offers internet and has been validated. No
 * active network, or no capabilities for it, counts as OFFLINE.
 */
private fun currentNetworkState(manager: ConnectivityManager): SearchNetworkState {
    val network = manager.activeNetwork ?: return SearchNetworkState.OFFLINE
    val capabilities = manager.getNetworkCapabilities(network) ?: return SearchNetworkState.OFFLINE
    return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    ) {
        SearchNetworkState.ONLINE
    } else {
        SearchNetworkState.OFFLINE
    }
}

internal fun platformNetworkState(context: Context): Flow<SearchNetworkState> = callbackFlow {
    val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    // Without a ConnectivityManager, the flow emits OFFLINE once and completes.
    if (manager == null) {
        trySend(SearchNetworkState.OFFLINE)
        close()
        return@callbackFlow
    }
    // Every callback reads the active network's state again instead of the network passed in, so a
    // change on a network that is not the default one still reports the default's state.
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            trySend(currentNetworkState(manager))
        }

        override fun onLost(network: Network) {
            trySend(currentNetworkState(manager))
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            trySend(currentNetworkState(manager))
        }
    }
    // The current state is sent before registration, so collectors get a value at once without
    // waiting for a callback.
    trySend(currentNetworkState(manager))
    runCatching {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // If registration throws, the flow is closed with that exception.
        manager.registerNetworkCallback(request, callback)
    }.onFailure { close(it) }
    // The callback is unregistered when the collector stops, and an error during unregistration is
    // ignored. distinctUntilChanged then drops the repeated states that several callbacks for one
    // change produce.
    awaitClose { runCatching { manager.unregisterNetworkCallback(callback) } }
}.distinctUntilChanged()
