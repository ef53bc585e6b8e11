package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardCalendarEntry
import dev.calvelor.nzb720.features.dashboard.DashboardConnectionState
import dev.calvelor.nzb720.features.dashboard.DashboardData
import dev.calvelor.nzb720.features.dashboard.DashboardQueueSummary
import dev.calvelor.nzb720.features.dashboard.DashboardQuickAction
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.dashboard.DashboardServiceHealth
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository

class IntegratedRepositories : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository,
    SearchRepository, DownloadClientRepository, ArrManagementRepository, BackgroundSyncRunner,
    WatchingNowLibrarySource, ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {
    private suspend fun dashboardData(registered: Map<ServiceId, RegisteredService>): DashboardData {
        val snapshots = readEntities(registered.keys, SyncScope.Full)
        val names = registered.mapValues { it.value.configuration.displayName }

        val serviceHealth = registered.values.map { service ->
            val id = service.configuration.serviceId
            val state = dashboardState(service.state)
            DashboardServiceHealth(
                serviceId = id,
                displayName = service.configuration.displayName,
                kind = service.configuration.kind,
                connectionState = state,
                lastMessage = service.safeMessage ?: service.version?.let { "Version $it" }
                    ?: "Configured; refresh to negotiate capabilities",
                null,
            )
        }

        // Only services with at least one download item get a summary. States outside both sets
        // count as neither queued nor active.
        val queueSummaries = snapshots
            .filter { it.ref.kind == ItemKind.DOWNLOAD }
            .groupBy { it.ref.serviceId }
            .map { (id, items) ->
                DashboardQueueSummary(
                    serviceId = id,
                    serviceName = names[id] ?: id.value,
                    queuedCount = items.count { it.coarseState.lowercase() in setOf("queued", "paused", "stopped") },
                    activeCount = items.count { it.coarseState.lowercase() in setOf("downloading", "seeding", "extracting", "verifying") },
                    activeRateLabel = items.sumOf { it.number("downloadRateBytesPerSecond")?.toLong() ?: 0L }.takeIf { it > 0 }?.let { rateLabel(it) },
                    updatedAt = items.maxOfOrNull { it.updatedAt },
                )
            }

        // Items without a sort time or of a non-media kind are dropped. Sorting happens before
        // take(50), so these are the 50 earliest entries.
        val calendar = snapshots
            .mapNotNull { item ->
                val sortTime = item.sortTime ?: return@mapNotNull null
                if (item.ref.kind !in setOf(ItemKind.MOVIE, ItemKind.SERIES, ItemKind.EPISODE, ItemKind.ALBUM, ItemKind.BOOK)) return@mapNotNull null
                DashboardCalendarEntry(
                    ref = item.ref,
                    serviceId = item.ref.serviceId,
                    serviceName = names[item.ref.serviceId] ?: item.ref.serviceId.value,
                    title = item.title(),
                    subtitle = item.text("episodeLabel"),
                    sortTime = sortTime,
                    downloadState = item.dashboardDownloadState(),
                )
            }
            .sortedBy { it.sortTime }
            .take(50)

        // Branch order matters. The empty check must come first, because all() on an empty map is
        // true and would report ONLINE. Any mix containing at least one compatible service is
        // PARTIAL, even if others are unreachable. OFFLINE applies only when none is compatible
        // and at least one is unreachable.
        val status = when {
            registered.isEmpty() -> DashboardConnectionState.UNKNOWN
            registered.values.all { it.state == RegistryConnectionState.COMPATIBLE } -> DashboardConnectionState.ONLINE
            registered.values.any { it.state == RegistryConnectionState.COMPATIBLE } -> DashboardConnectionState.PARTIAL
            registered.values.any { it.state == RegistryConnectionState.UNREACHABLE } -> DashboardConnectionState.OFFLINE
            else -> DashboardConnectionState.ERROR
        }

        // Quick actions are always empty here.
        val quickActions = emptyList<DashboardQuickAction>()

        return DashboardData(
            connectionState = status,
            serviceHealth = serviceHealth,
            queueSummary = queueSummaries,
            upcomingCalendar = calendar,
            quickActions = quickActions,
            lastUpdatedAt = snapshots.maxOfOrNull { it.updatedAt },
        )
    }
}
