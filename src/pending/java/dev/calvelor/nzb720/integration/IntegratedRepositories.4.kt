/*
 * Serves the app's repository interfaces from one shared set of stores, with cached entity
 * snapshots read from a SQLite entity store. When a presentation cache is supplied, observers get
 * its flows directly. Otherwise entity lists are re-read whenever the entity revision or the
 * service configurations emit, and timelines whenever the timeline revision emits. Both revision
 * counters are constructor parameters, so a caller can share them.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.arr.ArrEpisode
import dev.calvelor.nzb720.service.arr.ArrJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest

/**
 * The snapshot store defaults to the in-memory instance. A null presentation cache selects the
 * revision-driven fallback in both observe methods.
 */
internal class IntegratedRepositories(
    private val adapterFactory: IntegratedAdapterFactory,
    private val configurations: EncryptedServiceConfigurationStore,
    private val entities: SqliteEntityStore,
    private val snapshotStore: SnapshotSyncStore = InMemorySnapshotStore,
    private val presentationCache: RoomPresentationCacheStore? = null,
    private val entityRevision: MutableStateFlow<Long> = MutableStateFlow(0L),
    private val timelineRevision: MutableStateFlow<Long> = MutableStateFlow(0L),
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

    // ==================== ArrManagementRepository ====================

    private data class ResolvedArr(
        val config: dev.calvelor.nzb720.core.model.ServiceConfiguration,
        val service: IntegratedService,
        val api: ArrManagementApi,
    )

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
                airDate = snapshot.sortTime,
                raw = ArrJson.Object(emptyMap()),
            )
        }

    /**
     * Reads only the item's own scope and keeps just the snapshot whose ref equals the requested
     * one. The result is null when no such snapshot exists, its payload is null, or it has no
     * numeric "fileSize".
     */
    override suspend fun downloadedFileSize(ref: ItemRef): Long? =
        readEntities(setOf(ref.serviceId), SyncScope.Item(ref))
            .firstOrNull { it.ref == ref }
            ?.payload?.let { numberValue(it, "fileSize") }?.toLong()

    /**
     * Emits whole lists, one per refresh signal, rather than incremental changes.
     */
    override fun observe(serviceIds: Set<ServiceId>, scope: SyncScope): Flow<List<EntitySnapshot>> {
        // The early return happens only when the cache yields a flow; a null result falls through
        // to the store-backed path.
        presentationCache?.observeEntities(serviceIds, scope)?.let { return it }
        // combine waits until both sources have a value before its first emission. A change to
        // either one triggers a new read, and the lambda discards the values because they only
        // serve as signals.
        return combine(
            entityRevision,
            configurations.services,
        ) { _, _ -> }
            .mapLatest {
                // mapLatest cancels a read still in progress when a newer signal arrives. So a
                // burst of revision bumps produces only the newest list.
                readEntities(serviceIds, scope)
            }
    }

    /**
     * Failures come back in the Result rather than being thrown.
     */
    override suspend fun refresh(serviceId: ServiceId, scope: SyncScope): Result<Unit> =
        refreshService(serviceId, scope)

    /**
     * A StateFlow emits its current value on collection, so the first timeline load starts
     * immediately. Each later revision change reloads the timeline and cancels any stale load.
     */
    override fun observe(item: ItemRef): Flow<List<TimelineEvent>> =
        presentationCache?.observeTimeline(item) ?: timelineRevision.mapLatest {
            // Moves the load onto Dispatchers.IO, so the collector's dispatcher is not occupied
            // while events are read.
            withContext(Dispatchers.IO) {
                loadTimelineEvents(item)
            }
        }

}
