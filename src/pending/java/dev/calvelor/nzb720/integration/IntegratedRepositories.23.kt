package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.storage.SqliteEntityStore
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.ClientConnection
import dev.calvelor.nzb720.features.downloads.DownloadClientFamily
import dev.calvelor.nzb720.features.downloads.DownloadClientRef
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientSnapshot
import dev.calvelor.nzb720.features.downloads.DownloadEntry
import dev.calvelor.nzb720.features.downloads.DownloadProtocol
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.features.widget.UpcomingMediaKind
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetItem
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetSnapshot
import dev.calvelor.nzb720.features.widget.UpcomingMediaWidgetUpdater
import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IntegratedRepositories private constructor(
    private val configurations: EncryptedServiceConfigurationStore,
    private val entities: SqliteEntityStore,
    private val widgetUpdater: UpcomingMediaWidgetUpdater,
    private val clock: Clock,
) : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository, SearchRepository, DownloadClientRepository, ArrManagementRepository, BackgroundSyncRunner, WatchingNowLibrarySource, ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {
    @Volatile private var configurationGenerations: Map<ServiceId, String> = emptyMap()
    @Volatile private var foregroundCoordinator: ForegroundRefreshCoordinator? = null

    /**
     * Services whose kind maps to no download family are dropped, so the result holds only
     * download clients.
     */
    private suspend fun downloadSnapshots(registered: Map<ServiceId, RegisteredService>): List<DownloadClientSnapshot> = registered.values.mapNotNull { service ->
            val family = downloadFamily(service.configuration.kind) ?: return@mapNotNull null
            val downloadItems = withContext(Dispatchers.IO) { entities.list(service.configuration.serviceId, setOf(ItemKind.DOWNLOAD)) }
            val operations = service.capabilities.toOperations()
            val entries = downloadItems.map { snapshot -> snapshot.toDownloadEntry(operations) }
            // A last success counts only for the configuration generation recorded for this
            // service, so one from an earlier configuration is not reported. It stays null when no
            // generation is recorded or no foreground coordinator is set.
            val lastSuccess = configurationGenerations[service.configuration.serviceId]?.let { generation ->
                withContext(Dispatchers.IO) { foregroundCoordinator?.lastSuccessAt(service.configuration.serviceId, generation, ForegroundFacet.QUEUE) }
            }
            // SABnzbd and NZBGet are treated as Usenet and every other family as torrent. The
            // snapshot is stale when it has cached entries or a past success, and the client is
            // either not compatible or has never succeeded.
            DownloadClientSnapshot(
                ref = DownloadClientRef(
                    serviceId = service.configuration.serviceId,
                    displayName = service.configuration.displayName,
                    family = family,
                    protocol = if (family in setOf(DownloadClientFamily.SABNZBD, DownloadClientFamily.NZBGET)) DownloadProtocol.USENET else DownloadProtocol.TORRENT,
                ),
                connection = when (service.state) {
                    // Any state other than these three is shown as offline, falling back to a
                    // generic message when none is safe to show.
                    RegistryConnectionState.PROBING, RegistryConnectionState.CONFIGURED -> ClientConnection.Connecting
                    RegistryConnectionState.COMPATIBLE -> ClientConnection.Online
                    else -> ClientConnection.Offline(service.safeMessage ?: "Connection unavailable")
                },
                activeEntries = entries.filterNot(DownloadEntry::isHistory),
                history = entries.filter(DownloadEntry::isHistory),
                capabilities = operations,
                historyCapability = service.capabilities.toHistoryCapability(),
                lastSuccessfulRefreshAt = lastSuccess,
                isStale = (entries.isNotEmpty() || lastSuccess != null) && (service.state != RegistryConnectionState.COMPATIBLE || lastSuccess == null),
                isDegraded = lastSuccess != null && service.state == RegistryConnectionState.COMPATIBLE,
            )
        }

    /**
     * The widget gets at most three items, soonest first. Items due exactly now are kept. Items
     * with no sort time or from services other than Radarr and Sonarr are skipped.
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
            // Titles are cut to 160 characters.
            UpcomingMediaWidgetItem(
                serviceKind = serviceKind,
                kind = kind,
                serviceId = item.ref.serviceId,
                episodeId = item.ref.remoteId,
                title = item.title().take(160),
                dueAt = dueAt,
            )
        }.filter { !it.dueAt.isBefore(clock.instant()) }
            .sortedBy(UpcomingMediaWidgetItem::dueAt)
            .take(3)
        // The snapshot time is read again here, so it can be slightly later than the instant used
        // for filtering.
        withContext(Dispatchers.IO) { widgetUpdater.update(UpcomingMediaWidgetSnapshot(clock.instant(), items)) }
    }

}
