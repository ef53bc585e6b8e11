package dev.calvelor.nzb720.integration

import android.content.Context
import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.dashboard.DashboardRefreshException
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot
import dev.calvelor.nzb720.features.downloads.DownloadRefreshResult
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchNetworkState
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.search.SearchSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

class IntegratedRepositories(
    private val context: Context,
    val configurations: EncryptedServiceConfigurationStore,
    val registry: ServiceRegistry,
    val entityRevision: MutableStateFlow<Long>,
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
     * Each refresh reads this once into a local, so one call uses a single coordinator even if the
     * field changes meanwhile.
     */
    @Volatile private var foregroundCoordinator: ForegroundRefreshCoordinator? = null

    private companion object

    /**
     * A null serviceIds selects every configured service.
     */
    override suspend fun refresh(serviceIds: Set<ServiceId>?): Result<Unit> {
        try {
            val configuredServices = withContext(Dispatchers.IO) { configurations.list() }
                .filter { service -> serviceIds == null || ServiceId(service.serviceId) in serviceIds }
            // An empty selection, or nothing configured, succeeds without needing a coordinator.
            if (configuredServices.isEmpty()) return Result.success(Unit)
            // Without a coordinator, every selected service is reported as failed, with the reason
            // built from their labels.
            val coordinator = foregroundCoordinator ?: throw DashboardRefreshException(
                failedServiceIds = configuredServices.map { ServiceId(it.serviceId) }.toSet(),
                reason = configuredServices.joinToString("\n", transform = refreshCoordinatorLabel),
            )
            // refreshFailures gets this call's scope, so no work it starts there outlives the
            // refresh.
            val failures = coroutineScope {
                configuredServices.refreshFailures(
                    repositories = this@IntegratedRepositories,
                    coordinator = coordinator,
                )
            }
            // Failures from all services are merged into one exception, which the catch below
            // returns as a failed Result.
            if (failures.isNotEmpty()) {
                throw DashboardRefreshException(
                    failedServiceIds = failures.map { it.first }.toSet(),
                    reason = failures.flatMap { it.second }.joinToString("\n"),
                )
            }
            return Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch, so cancelling the caller stops this refresh
            // instead of being returned as a failed Result.
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }

    override fun observeSources(): Flow<List<SearchSource>> = configurations.services
        .mapLatest(observeSourcesMapper)

    override fun observeNetworkState(): Flow<SearchNetworkState> = platformNetworkState(context)

    override fun searchLocal(query: SearchQuery): Flow<List<SearchResult>> = flow {
        searchLocalEmissions(query = query, repositories = this@IntegratedRepositories)
    }

    /**
     * Recomputed whenever the revision or registered services change, and mapLatest drops any
     * mapping still running from an older value.
     */
    override fun observeClients(): Flow<List<DownloadClientSnapshot>> =
        combine(entityRevision, registry.services, observeClientsCombiner)
            .mapLatest(observeClientsMapper(this))

    override suspend fun refresh(client: DownloadClientRef): Result<DownloadRefreshResult> {
        try {
            // error() throws IllegalStateException, which the catch below turns into a failed
            // Result.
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
            // With the two requested facets, no failures gives Complete, one gives warnings, and
            // two give a failure.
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
            // Rethrown so cancellation propagates rather than becoming a failed Result.
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
    }
}
