package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.monitoring.TautulliInsights
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.media.SeerrAdapter
import dev.calvelor.nzb720.service.media.SeerrMediaType
import dev.calvelor.nzb720.service.media.SeerrRequest
import dev.calvelor.nzb720.service.media.SeerrRequestDraft
import dev.calvelor.nzb720.service.media.SeerrRequestOptions
import dev.calvelor.nzb720.service.media.TautulliAdapter

/**
 * One implementation of every repository and sync interface, all backed by the single service
 * registry.
 */
class IntegratedRepositories(
    private val registry: ServiceRegistry,
) : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository, SearchRepository, DownloadClientRepository, ArrManagementRepository,
    BackgroundSyncRunner, WatchingNowLibrarySource, ArrLibraryPreferenceRepository, ArrLibraryRevalidator, ArrLibraryArtworkRepository {

    private companion object

    suspend fun loadSeerrRequestOptions(
        serviceId: String,
        mediaType: SeerrMediaType,
    ): Result<SeerrRequestOptions> = runCatching {
        // Capabilities are checked before the adapter type, so a service lacking them fails with
        // this message even if it is not Seerr. Inside runCatching, require and error end as a
        // failed Result instead of throwing.
        val negotiated = negotiatedCapabilities(serviceId)
        require(
            "request-selection" in negotiated,
        ) { "Seerr server/profile selection was not negotiated" }
        // A missing adapter and a non-Seerr adapter both become null through the safe cast and end
        // in the same error.
        registry.adapter(serviceId)
            .let { it as? SeerrAdapter }
            ?.requestOptions(mediaType)
            ?: error("Service is not Seerr-compatible")
    }

    suspend fun submitSeerrRequest(serviceId: String, draft: SeerrRequestDraft): Result<SeerrRequest> = runCatching {
        val negotiated = negotiatedCapabilities(serviceId)
        // Submitting needs both capabilities, while loading options above needs only selection.
        require(
            "request-mutations" in negotiated &&
                "request-selection" in negotiated,
        ) { "Seerr request selection capability was not negotiated" }
        val request = registry.adapter(serviceId)
            .let { it as? SeerrAdapter }
            ?.createRequest(draft)
            ?: error("Service is not Seerr-compatible")
        // The request already exists; a failed refresh does not fail the submission.
        refreshService(serviceId, SyncScope.Kinds(setOf(ItemKind.REQUEST)))
        request
    }

    suspend fun loadTautulliInsights(serviceId: String, days: Int): Result<TautulliInsights> = runCatching {
        val negotiated = negotiatedCapabilities(serviceId)
        require(
            "plays-by-date" in negotiated &&
                "home-stats" in negotiated,
        ) { "Tautulli chart capabilities were not negotiated" }
        val adapter = registry.adapter(serviceId) as? TautulliAdapter
            ?: error("Service is not Tautulli")
        // Plays-by-date is fetched before home stats; if either call throws, the whole result
        // fails and nothing partial is returned.
        TautulliInsights(
            serviceId,
            days,
            adapter.playsByDate(days),
            adapter.homeStats(),
        )
    }
}
