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
import dev.calvelor.nzb720.features.library.ArrManagedProfile
import dev.calvelor.nzb720.features.library.ArrManagedQualityProfile
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.library.ArrManagementSnapshot
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.arr.ArrServiceAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrProfileType

class IntegratedRepositories(
    private val registry: ServiceRegistry
) : LibraryRepository, TimelineRepository, ActionRepository, DashboardRepository,
    SearchRepository, DownloadClientRepository, ArrManagementRepository,
    BackgroundSyncRunner, WatchingNowLibrarySource,
    ArrLibraryPreferenceRepository, ArrLibraryRevalidator,
    ArrLibraryArtworkRepository {

    /**
     * Every exception, including an unsupported adapter type or a failed profile fetch, is
     * returned as a failed Result instead of being thrown.
     */
    override suspend fun loadArrManagement(serviceId: String): Result<ArrManagementSnapshot> = runCatching {
        val capabilities = negotiatedCapabilities(serviceId)
        when (val adapter = registry.adapter(serviceId)) {
            is ArrServiceAdapter -> managementSnapshot(adapter.repository, serviceId, capabilities)
            is LibraryArrAdapter -> {
                // Only capabilities listed in ARR_MANAGEMENT_CAPABILITIES are reported, so any
                // other negotiated capability is dropped from the snapshot.
                val availableCapabilities = capabilities.intersect(ARR_MANAGEMENT_CAPABILITIES)
                ArrManagementSnapshot(
                    serviceId = serviceId, capabilities = availableCapabilities,
                    qualityProfiles = if ("quality-profiles" in capabilities) {
                        // getOrThrow makes one failed profile fetch fail the whole snapshot rather
                        // than return it with an empty list.
                        adapter.managementProfiles(
                            LibraryArrProfileType.QUALITY
                        ).getOrThrow().map {
                            ArrManagedQualityProfile(
                                id = it.id,
                                name = it.name,
                                upgradeAllowed = it.upgradeAllowed
                            )
                        }
                    } else {
                        // A service without this capability gets an empty list, so callers see no
                        // profiles rather than an error.
                        emptyList()
                    },
                    metadataProfiles = if ("metadata-profiles" in capabilities) {
                        adapter.managementProfiles(LibraryArrProfileType.METADATA).getOrThrow().map {
                            ArrManagedProfile(
                                id = it.id,
                                name = it.name,
                                upgradeAllowed = it.upgradeAllowed
                            )
                        }
                    } else {
                        emptyList()
                    }
                )
            }

            else -> error("Service is not a supported Arr application")
        }
    }

    override suspend fun createArrTag(
        serviceId: String,
        label: String
    ): Result<Unit> = arrMutation(serviceId, "tags") { repo -> repo.createTag(label) }

    override suspend fun renameArrTag(
        serviceId: String,
        id: Long,
        label: String
    ): Result<Unit> = arrMutation(serviceId, "tags") { repo -> repo.renameTag(id, label) }

    override suspend fun deleteArrTag(
        serviceId: String,
        id: Long
    ): Result<Unit> = arrMutation(serviceId, "tags") { repo -> repo.deleteTag(id) }

    /**
     * The ID sets are already free of duplicates before being turned into a list.
     */
    override suspend fun bulkUpdateRadarrMovieTags(
        serviceId: String,
        movieIds: Set<Long>,
        addTagIds: Set<Long>,
        removeTagIds: Set<Long>
    ): Result<Unit> = arrMutation(serviceId, "tags") { repo ->
        repo.bulkUpdateMovieTags(movieIds.toList(), addTagIds, removeTagIds)
    }

    /**
     * A null, empty or whitespace-only name reaches the adapter as null, so a blank rename is
     * never sent. Other names are trimmed first.
     */
    override suspend fun updateArrQualityProfile(
        serviceId: String,
        id: Long,
        name: String?,
        upgradeAllowed: Boolean?
    ): Result<Unit> = when (registry.adapter(serviceId)) {
        is ArrServiceAdapter -> arrMutation(serviceId, "quality-profiles") { repo ->
            repo.updateQualityProfile(
                id = id, name = name?.trim()?.takeIf(String::isNotBlank), upgradeAllowed = upgradeAllowed
            )
        }

        is LibraryArrAdapter -> libraryArrMutation(serviceId, "quality-profiles") { arr ->
            arr.updateQualityProfile(
                id = id,
                name = name?.trim()?.takeIf(String::isNotBlank),
                upgradeAllowed = upgradeAllowed
            )
        }

        else -> Result.failure(IllegalStateException("Service is not a supported Arr application"))
    }

    private companion object {
        /**
         * These are the capability names a LibraryArrAdapter snapshot can expose.
         */
        private val ARR_MANAGEMENT_CAPABILITIES = setOf(
            "tags",
            "quality-profiles",
            "metadata-profiles",
            "root-folders"
        )
    }

}
