/*
 * Combines many repository and background-sync interfaces in one object built on a shared service
 * registry, dashboard store and integration client. replaceConfigurations swaps the service set
 * and records one configuration generation per service, and those generations decide which
 * services revalidateLibrary launches work for. Revalidation turns a refresh target into two
 * foreground facets, PROBE plus one data facet, and hands them to a foreground coordinator.
 * executeForegroundFacet runs one facet, either renegotiating with the service or refreshing the
 * matching item kinds. Failures travel as Result values, while cancellation is always rethrown.
 */
package dev.calvelor.nzb720.integration

import android.content.Context
import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.library.ArrRefreshTarget
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.settings.ConfiguredService
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.Lazy
import kotlin.Pair
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor is private, so instances can only be created from inside this class or its
 * companion; wakeScheduler and artworkLoaderOverride may be null.
 */
class IntegratedRepositories private constructor(
    private val context: Context,
    private val integrationClient: IntegrationClient,
    private val sharedStore: DashboardStore,
    private val deviceId: String,
    private val wakeScheduler: SyncWakeScheduler?,
    private val artworkLoaderOverride: LibraryArtworkLoader?,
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
     * Guards configuration replacement, so the registry, stored generations, timeline tracker and
     * artwork loader change as one step relative to any other holder of this lock.
     */
    private val persistenceMutex = Mutex()
    /**
     * One mutex per service and item kind, so refreshes of different kinds do not block each
     * other.
     */
    private val entityRefreshLocks = ConcurrentHashMap<Pair<ServiceId, ItemKind>, Mutex>()
    /**
     * Receives every new generation map in replaceConfigurations, so it stays in step with
     * configurationGenerations.
     */
    private val timelineRefreshes = TimelineRefreshGenerationTracker()
    /**
     * Created on first use; an injected loader takes precedence over the client's.
     */
    private val resolvedArtworkLoaderDelegate: Lazy<LibraryArtworkLoader> =
        lazy { artworkLoaderOverride ?: integrationClient.newLibraryArtworkLoader(context) }

    /**
     * Volatile so readers such as revalidateLibrary see the newest map without taking
     * persistenceMutex; the map is replaced whole in replaceConfigurations and is never edited in
     * place.
     */
    @Volatile
    private var configurationGenerations: Map<ServiceId, String> = emptyMap()

    /**
     * While this is null, revalidateLibrary launches nothing and awaitLibraryRevalidation returns
     * a failed Result.
     */
    @Volatile
    private var foregroundCoordinator: ForegroundRefreshCoordinator? = null
    /**
     * Must be assigned before replaceConfigurations or libraryFacet runs, because reading a
     * lateinit property earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var registry: ServiceRegistry
        /**
         * Example: if generations holds only services A and B, every refresh lock keyed by service
         * C is removed, while the locks for A and B stay, whatever their item kind.
         */
        suspend fun replaceConfigurations(
        services: List<ConfiguredService>,
        generations: Map<ServiceId, String>,
    ) {
        // The registry swap and the generation bookkeeping happen under the persistence lock.
        persistenceMutex.withLock {
            registry.replace(services)
            // A copy is stored, so later changes to the caller's map are not seen here.
            configurationGenerations = generations.toMap()
            timelineRefreshes.replaceGenerations(generations)
            // Checking isInitialized avoids building the artwork loader just to push generations
            // into it.
            if (resolvedArtworkLoaderDelegate.isInitialized()) {
                resolvedArtworkLoaderDelegate.value.updateGenerations(generations)
            }
        }

        // Runs after the persistence lock is released. Drops per-kind refresh locks for services
        // absent from the new generations map, so the lock map does not keep entries for removed
        // services.
        entityRefreshLocks.keys.removeAll { (serviceId, _) -> serviceId !in generations }
    }

        /**
         * Argument order matters here: the generation lookup runs before facetsFor, so an
         * unconfigured service is skipped before libraryFacet can reject it. A configured service
         * that is not an Arr still makes libraryFacet throw IllegalStateException out of this
         * method when the target is LIBRARY, and that ends the loop.
         */
        override fun revalidateLibrary(
        serviceIds: Set<ServiceId>,
        target: ArrRefreshTarget,
        force: Boolean,
    ) {
        // If no foreground coordinator is set, nothing is launched and no error is raised, because
        // a null receiver skips evaluating the arguments.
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
     * Unlike revalidateLibrary, this waits for the work and reports the outcome. coroutineScope
     * returns only after every coroutine started inside it has finished.
     */
    override suspend fun awaitLibraryRevalidation(
        serviceIds: Set<ServiceId>,
        target: ArrRefreshTarget,
        force: Boolean,
    ): Result<Unit> {
        return try {
            // A missing coordinator throws IllegalStateException, which the catch below returns as
            // Result.failure.
            val coordinator = checkNotNull(foregroundCoordinator) { "Library refresh is unavailable" }
            coroutineScope {
                // Every per-service failure message is joined with newlines into one error; an
                // empty list means success.
                awaitLibraryRevalidationFailures(
                    serviceIds = serviceIds,
                    repositories = this@IntegratedRepositories,
                    target = target,
                    force = force,
                    coordinator = coordinator,
                )
            }.takeIf(List<String>::isNotEmpty)?.let { messages -> error(messages.joinToString("\n")) }
            // Reached only when no per-service failure message was collected.
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * PROBE is always requested alongside the target facet, so every revalidation also
     * renegotiates with the service.
     */
    private fun facetsFor(id: ServiceId, target: ArrRefreshTarget): Set<ForegroundFacet> = setOf(
        ForegroundFacet.PROBE,
        when (target) {
            // Example: a Sonarr service with target LIBRARY yields {PROBE,
            // LIBRARY_SERIES_EPISODES}. QUEUE and CALENDAR never look up the service kind, so they
            // cannot fail here.
            ArrRefreshTarget.LIBRARY -> libraryFacet(id)
            ArrRefreshTarget.QUEUE -> ForegroundFacet.QUEUE
            ArrRefreshTarget.CALENDAR -> ForegroundFacet.CALENDAR
        },
    )

    // Each Arr kind refreshes only the library facet of its own item kinds.
    private fun libraryFacet(id: ServiceId): ForegroundFacet =
        when (registry.services.value[id]?.configuration?.kind) {
            // Any other kind, or an id missing from the registry, falls to the else branch and
            // throws IllegalStateException.
            ServiceKind.RADARR -> ForegroundFacet.LIBRARY_MOVIES
            ServiceKind.SONARR -> ForegroundFacet.LIBRARY_SERIES_EPISODES
            ServiceKind.LIDARR -> ForegroundFacet.LIBRARY_MUSIC
            ServiceKind.READARR -> ForegroundFacet.LIBRARY_BOOKS
            else -> error("The selected service does not expose an Arr library")
        }

    /**
     * A PROBE facet that finds an Incompatible or Unreachable service throws
     * ForegroundRefreshFailure, carrying the reason or the failure's safeMessage. The outer catch
     * then wraps it like any other failure, while a Compatible probe simply falls through to
     * success.
     */
    suspend fun executeForegroundFacet(serviceId: ServiceId, facet: ForegroundFacet): Result<Unit> =
        try { when (facet) {
            // forceRefresh makes the probe contact the service again rather than reuse an earlier
            // result.
            ForegroundFacet.PROBE -> when (val result = registry.negotiate(serviceId, forceRefresh = true)) {
                is ProbeResult.Compatible -> Unit
                is ProbeResult.Incompatible -> throw ForegroundRefreshFailure(result.reason)
                is ProbeResult.Unreachable -> throw ForegroundRefreshFailure(result.failure.safeMessage)
            }
            // Each library facet refreshes exactly the item kinds its Arr kind serves; for
            // example, LIBRARY_MUSIC covers ARTIST and ALBUM.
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
            // Calendar entries span movies, series and episodes, so all three kinds are refreshed.
            ForegroundFacet.CALENDAR -> refreshForegroundData(
                serviceId,
                SyncScope.Kinds(setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE)),
            )
            // SERVICE_DATA is the only facet that asks for a full sync instead of a subset of
            // kinds.
            ForegroundFacet.SERVICE_DATA -> refreshForegroundData(serviceId, SyncScope.Full)
        }
            // Reached only after the chosen facet finishes without throwing.
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception becomes a failed Result through asForegroundRefreshFailure.
            Result.failure(e.asForegroundRefreshFailure())
        }

    /**
     * The companion is private and empty, so it exposes nothing outside the class.
     */
    private companion object
}
