package dev.calvelor.nzb720.integration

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
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetSnapshot
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetUpdater
import java.time.Clock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.MutableStateFlow

public class IntegratedRepositories(
    private val clock: Clock = Clock.systemUTC(),
    private val widgetUpdater: UpcomingMediaWidgetUpdater = UpcomingMediaWidgetUpdater.NoOp,
    private val cacheMaintenance: SqliteEncryptedCacheMaintenance,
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
    private val entityRevision = MutableStateFlow(0L)
    private val timelineRevision = MutableStateFlow(0L)
    private val persistenceMutex = Mutex()
    private val cacheWriteEpoch = AtomicLong()
    @Volatile
    private var configurationGenerations: Map<ServiceId, String> = emptyMap()

    // Clears the encrypted cache under the persistence lock and returns the reclaimed bytes, capped at Int.MAX_VALUE.
    public suspend fun clearCache(): Result<Int> = try {
        // Generations are read before the lock is taken and handed to the coordinator as the state
        // before the clear.
        val invalidationGenerations = configurationGenerations
        val invalidationTargets = cacheInvalidationTargets()
        val execution = persistenceMutex.withLock {
            // The epoch is bumped inside the same critical section as the clear, so persistence
            // work under this mutex sees either both or neither.
            cacheWriteEpoch.incrementAndGet()
            foregroundCoordinator?.invalidate(
                targets = invalidationTargets,
                preSaveGenerations = invalidationGenerations,
            )
            withContext(Dispatchers.IO) {
                cacheMaintenance.clearDetailed()
            }
        }
        val result = execution.result
        // A failed clear throws here and is returned as a failure, so artwork, revisions and the
        // widget stay untouched.
        if (result is CacheMaintenanceResult.Failed) {
            throw IllegalStateException(result.safeMessage)
        }
        getResolvedArtworkLoader().clear()
        // Revisions increase only after a successful clear, so observers re-read the now empty
        // cache.
        entityRevision.value = entityRevision.value + 1
        timelineRevision.value = timelineRevision.value + 1
        withContext(Dispatchers.IO) {
            // The widget gets an empty snapshot so it stops showing entries that were just
            // cleared.
            widgetUpdater.update(
                snapshot = UpcomingMediaWidgetSnapshot(
                    generatedAt = clock.instant(),
                    entries = emptyList(),
                ),
            )
        }
        // For example, 3,000,000,000 reclaimed bytes are reported as 2,147,483,647.
        Result.success(
            when (result) {
                is CacheMaintenanceResult.Complete -> result.reclaimedBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                CacheMaintenanceResult.NothingToClear -> 0
                is CacheMaintenanceResult.Failed -> error("Handled above")
            },
        )
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown instead of wrapped in a failure, so the caller's coroutine
        // still cancels.
        throw cancellation
    } catch (failure: Exception) {
        Result.failure(failure)
    }

    private companion object
}
