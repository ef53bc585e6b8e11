package dev.calvelor.nzb720.integration

import android.content.Context
import dev.calvelor.nzb720.background.BackgroundSyncRunResult
import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.settings.SettingsStore
import java.time.Clock
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest

class IntegratedRepositories(
    private val context: Context,
    internal val configurations: EncryptedServiceConfigurationStore,
    internal val registry: ServiceRegistry,
    private val settings: SettingsStore,
    private val clock: Clock,
) : LibraryRepository, TimelineRepository, ActionRepository,
    DashboardRepository, SearchRepository, DownloadClientRepository, ArrManagementRepository, BackgroundSyncRunner,
    WatchingNowLibrarySource, ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {

    /**
     * Only a change signal for observeAllEntities; the number itself is ignored.
     */
    internal val entityRevision = MutableStateFlow(0L)

    private companion object

    // Probes and refreshes every service opted into unattended polling; each outcome,
    // failures included, is recorded in the accumulator.
    override suspend fun run(): BackgroundSyncRunResult {
        // With polling disallowed, no service is contacted and an empty result is returned.
        if (!settings.settings.value.privacy.unattendedPollingAllowed) {
            return BackgroundSyncRunResult()
        }
        val outcome = BackgroundPollingAccumulator()
        configurations.list().filter { it.unattendedPollingEnabled }.forEach { service ->
            outcome.record(runCatching {
                val adapter = registry.pollingAdapter(service.serviceId)
                    ?: throw IllegalStateException("Polling credentials are unavailable")
                val probe = adapter.probe(
                    RequestContext(
                        service.serviceId,
                        service.endpoint.endpointId,
                        service.credentialsFor(service.endpoint.endpointId, true).firstOrNull()?.handle,
                        clock.instant(),
                    )
                )
                // A probe that is not Compatible is thrown here, so it counts as a failure and
                // that service is not refreshed.
                if (probe !is ProbeResult.Compatible) {
                    throw IllegalStateException("Background endpoint probe failed")
                }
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

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAllEntities(): Flow<List<EntitySnapshot>> =
        combine(entityRevision, configurations.services) { _, services -> services }
            .mapLatest { services ->
                readEntities(services.map { it.serviceId }.toSet(), SyncScope.Full)
            }

    /**
     * Returns null when the read yields no entity; only the first match is used.
     */
    suspend fun item(ref: ItemRef): EntitySnapshot? =
        readEntities(setOf(ref.serviceId), SyncScope.Item(ref)).firstOrNull()
}
