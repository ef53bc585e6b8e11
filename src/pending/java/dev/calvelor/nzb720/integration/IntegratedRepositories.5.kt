package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.storage.SqliteTimelineStore
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IntegratedRepositories(
    internal val registry: ServiceRegistry,
    internal val timelines: SqliteTimelineStore,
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

    internal val timelineRevision = MutableStateFlow(0L)
    private val timelineRefreshes = TimelineRefreshGenerationTracker()

    // Serializes writes to the local timeline store together with the revision bump.
    private val persistenceMutex = Mutex()

    private companion object

    override suspend fun refresh(ref: ItemRef, page: PageCursor): Result<EventPage> = try {
        val item = ref
        val generation = requireConfigurationGeneration(item.serviceId)
        val source = registry.adapter(item.serviceId) as? TimelineSource
            ?: throw IllegalStateException("This service does not expose per-item history")
        when (val probe = registry.negotiate(item.serviceId)) {
            is ProbeResult.Compatible -> Unit
            is ProbeResult.Incompatible -> throw IllegalStateException(probe.reason)
            is ProbeResult.Unreachable -> throw IllegalStateException(probe.failure.safeMessage)
        }
        ensureConfigurationGeneration(item.serviceId, generation)
        val request = timelineRefreshes.prepare(item, page, generation)
        val serverPage = try {
            source.events(item, request.serverPage)
        } catch (error: Exception) {
            // Every prepared request ends in either accept or abort, including when the fetch
            // throws.
            timelineRefreshes.abort(request)
            throw error
        }
        // The fetch may have outlasted a configuration change, so the generation is checked again
        // before its page is accepted.
        ensureConfigurationGeneration(item.serviceId, generation)
        val accepted = try {
            timelineRefreshes.accept(request, serverPage)
        } catch (error: Exception) {
            timelineRefreshes.abort(request)
            throw error
        }
        // A null value means nothing is written and the revision stays unchanged.
        accepted.authoritativeEvents?.let { authoritativeEvents ->
            persistenceMutex.withLock {
                // Rechecked under the lock because the configuration may have changed while
                // waiting; stale events must not overwrite the store.
                ensureConfigurationGeneration(item.serviceId, generation)
                withContext(Dispatchers.IO) {
                    timelines.replaceServerEvents(item, authoritativeEvents)
                }
                // Bumped only after the write, inside the lock, so a new revision always follows
                // stored data.
                timelineRevision.value += 1L
            }
            // Runs outside the lock, so it does not hold up other writers.
            applyCachePolicy()
        }
        Result.success(accepted.page)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        Result.failure(error)
    }
}
