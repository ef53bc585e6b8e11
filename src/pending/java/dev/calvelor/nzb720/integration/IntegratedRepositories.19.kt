package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IntegratedRepositories(
    private val persistenceMutex: Mutex,
    private val cacheWriteEpoch: AtomicLong,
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
    // Entity refreshes are snapshots of one service scope, not additive page
    // results. Continuation pages are collected before reconciliation so stale
    // episodes or items outside page one cannot survive the refresh. The
    // calendar and attention scopes are explicit exceptions.
    private suspend fun refreshFromAdapter(
        serviceId: String,
        scope: SyncScope,
        adapter: ServiceAdapter,
        generation: String,
    ): RepositoryDelta {
        // Captured before the locks are taken, so a cache write epoch change while waiting for
        // them or during paging is caught by the checks below.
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
                // Rechecked after every adapter call because configuration or cache may change
                // while the request is in flight.
                ensureConfigurationGeneration(serviceId, generation)
                ensureCacheWriteEpoch(epoch)
                collected += batch.upserts.map { it.ref }
                result += persist(batch, serviceId, generation, epoch)
                cursor = batch.nextCursor
                pages += 1
                // Caps paging at 100 pages; require throws past that, so reconciliation never
                // runs, although pages already persisted remain.
                require(pages <= 100) { "The service returned too many continuation pages" }
            } while (cursor != null)
            // A Kinds scope covering movies, series and episodes counts as the calendar scope and,
            // like Attention, never deletes unseen entities.
            val calendarScope = scope is SyncScope.Kinds &&
                scope.kinds.containsAll(setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE))
            if (!calendarScope && scope != SyncScope.Attention) {
                result += RepositoryDelta(
                    reconcileEntities(serviceId, scope, collected, generation, epoch),
                )
            }
            // Reached only when every page and the reconciliation succeed.
            updateWidget()
            result
        }
    }

    // Removes cached entities of the scope that the refresh did not return;
    // yields the number of affected entities.
    private suspend fun reconcileEntities(
        serviceId: String,
        scope: SyncScope,
        seen: Set<ItemRef>,
        generation: String,
        cacheEpoch: Long,
    ): Int = persistenceMutex.withLock {
        // Checked again under persistenceMutex, since state may have changed while waiting for the
        // lock.
        ensureConfigurationGeneration(serviceId, generation)
        ensureCacheWriteEpoch(cacheEpoch)
        withContext(Dispatchers.IO) {
            deleteUnseenEntities(scope, serviceId, seen)
        }
    }

}
