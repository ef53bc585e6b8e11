package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration
import dev.calvelor.nzb720.features.dashboard.DashboardCardKey
import dev.calvelor.nzb720.features.dashboard.DashboardData
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.settings.DashboardCard
import dev.calvelor.nzb720.features.settings.DashboardPreferences
import dev.calvelor.nzb720.features.settings.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IntegratedRepositories internal constructor(
    internal val registry: ServiceRegistry,
    private val settings: SettingsStore
) : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository, SearchRepository, DownloadClientRepository, ArrManagementRepository, BackgroundSyncRunner, WatchingNowLibrarySource, ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {

    internal val entityRevision = MutableStateFlow(0L)
    private val persistenceMutex: Mutex = Mutex()

    internal suspend fun removeCompletedItem(item: ItemRef) {
        withEntityRefreshLocks(item.serviceId, SyncScope.Item(item)) {
            // The persistence mutex is taken inside the refresh locks, and blocking store work
            // runs on IO while both are held.
            persistenceMutex.withLock {
                withContext(Dispatchers.IO) {
                    removeCompletedItemFromStore(item)
                }
            }
        }
    }

    private suspend fun reconcileTimelineAfterAction(ref: ItemRef) {
        try {
            var page: PageCursor? = null
            do {
                val response = refresh(ref, page).getOrThrow()
                // Stops once the response is complete, even if it still carries a next page; a
                // null next page also ends the loop.
                page = response.nextPage.takeUnless { response.isComplete }
            } while (page != null)
        } catch (e: CancellationException) {
            // Rethrown so cancelling the caller is not swallowed by the catch-all below.
            throw e
        } catch (e: Exception) {
            // Best effort: refresh failures are ignored here.
        }
    }

    override fun observeDashboard(): Flow<DashboardData> {
        return combine(
            entityRevision,
            registry.services
        ) { revision, services ->
            DashboardSnapshot(
                revision = revision,
                services = services.sortedBy(Service::id)
            )
        }.mapLatest { snapshot ->
            withContext(Dispatchers.IO) {
                database.withReadConnection {
                    buildProductGraph(now()).dashboard(
                        snapshot.services,
                        snapshot.services.findLatestSuccessfulSyncAt(snapshot.revision)
                    )
                }
            }
        }
    }

    override fun observeCardConfiguration(): Flow<List<DashboardCardConfiguration>> {
        return settings.settings
            .map { state -> state.dashboard.cardConfiguration() }
            .distinctUntilChanged()
    }

    override suspend fun updateCardConfiguration(
        configuration: List<DashboardCardConfiguration>
    ): Result<Unit> = runCatching {
        // Every DashboardCardKey must appear in the configuration; a missing key fails the call.
        require(configuration.map(DashboardCardConfiguration::key).toSet() == DashboardCardKey.entries.toSet())
        // Orders must be unique so the sort below gives one well-defined sequence.
        require(configuration.map(DashboardCardConfiguration::order).distinct().size == configuration.size)

        val orderedCards = configuration.sortedBy(DashboardCardConfiguration::order)
        val enabledCards = orderedCards
            .filter(DashboardCardConfiguration::enabled)
            .map { card -> DashboardCard.valueOf(card.key.name) }
        require(enabledCards.isNotEmpty()) {
            "At least one dashboard card must remain visible"
        }

        // Only enabled cards are stored, so disabled cards keep no position in cardOrder.
        settings.update { current ->
            current.copy(
                dashboard = DashboardPreferences(
                    visibleCards = enabledCards.toSet(),
                    cardOrder = enabledCards
                )
            )
        }
    }

    private companion object
}

private data class DashboardSnapshot(
    val revision: Long,
    val services: List<Service>
)
