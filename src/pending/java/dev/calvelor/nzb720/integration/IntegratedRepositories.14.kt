package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.media.SeerrAdapter
import dev.calvelor.nzb720.service.media.SeerrMedia
import dev.calvelor.nzb720.service.media.SeerrSeason

class IntegratedRepositories(
    private val registry: ServiceRegistry,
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
    private companion object

    override suspend fun deleteArrBlocklistItem(serviceId: String, id: Long): Result<Unit> =
        arrMutation(serviceId, "blocklist") {
            deleteBlocklistItem(id)
        }

    override suspend fun createArrCollection(serviceId: String, title: String, monitored: Boolean): Result<Unit> =
        arrMutation(serviceId, "collections") {
            // The new collection body carries only title and monitored.
            createCollection(
                ArrJson.Object(
                    mapOf(
                        "title" to ArrJson.StringValue(title),
                        "monitored" to ArrJson.BooleanValue(monitored),
                    ),
                ),
            )
        }

    override suspend fun setArrCollectionMonitored(serviceId: String, id: Long, monitored: Boolean): Result<Unit> =
        arrMutation(serviceId, "collections") {
            // The collection must match the id exactly once
            val current = collections().managementValue().singleOrNull { it.id == id }
                ?: error("Collection was not found")
            // The whole stored object is sent back with only "monitored" replaced, since map plus
            // overrides an existing key, so other collection fields keep their current values.
            updateCollection(
                id,
                ArrJson.Object(current.raw.fields + ("monitored" to ArrJson.BooleanValue(monitored))),
            )
        }

    override suspend fun deleteArrCollection(serviceId: String, id: Long): Result<Unit> =
        arrMutation(serviceId, "collections") {
            deleteCollection(id)
        }

    /**
     * The capability is checked before the adapter type, so a service without "search" negotiated
     * fails with that message even if it is Seerr-compatible. Both checks throw inside runCatching
     * and come back as a failed Result. Surrounding whitespace is trimmed from the query.
     */
    suspend fun searchSeerrMedia(serviceId: String, query: String): Result<List<SeerrMedia>> = runCatching {
        val capabilities = negotiatedCapabilities(serviceId)
        require("search" in capabilities) { "Seerr search capability was not negotiated" }
        val seerr = registry.adapter(serviceId) as? SeerrAdapter ?: error("Service is not Seerr-compatible")
        seerr.searchMedia(query.trim()).results
    }

    /**
     * Same order as search: "request-selection" must be negotiated before the adapter cast, and
     * either failure is returned as a failed Result rather than thrown.
     */
    suspend fun loadSeerrSeasons(serviceId: String, mediaId: Long): Result<List<SeerrSeason>> = runCatching {
        val capabilities = negotiatedCapabilities(serviceId)
        require("request-selection" in capabilities) { "Seerr season selection was not negotiated" }
        val seerr = registry.adapter(serviceId) as? SeerrAdapter ?: error("Service is not Seerr-compatible")
        seerr.tvSeasons(mediaId)
    }

}
