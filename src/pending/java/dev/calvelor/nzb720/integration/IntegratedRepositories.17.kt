package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagedBlocklistItem
import dev.calvelor.nzb720.features.library.ArrManagedCollection
import dev.calvelor.nzb720.features.library.ArrManagedCustomFormat
import dev.calvelor.nzb720.features.library.ArrManagedProfile
import dev.calvelor.nzb720.features.library.ArrManagedQualityProfile
import dev.calvelor.nzb720.features.library.ArrManagedRootFolder
import dev.calvelor.nzb720.features.library.ArrManagedTag
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.library.ArrManagementSnapshot
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.arr.ArrRepository

/**
 * One object serves every repository interface listed here, all backed by the same service
 * registry.
 */
class IntegratedRepositories(private val registry: ServiceRegistry) :
    LibraryRepository,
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
    // Keys of the capabilities the service reports as available.
    private suspend fun negotiatedCapabilities(serviceId: String): Set<String> =
        (registry.negotiate(serviceId) as? ProbeResult.Compatible)?.capabilities
            ?.filter { it.available }?.map { it.key }?.toSet() ?: error("Service capabilities are unavailable")

    // Loads each management section the service supports, one request after another.
    private suspend fun managementSnapshot(
        arr: ArrRepository,
        serviceId: String,
        capabilities: Set<String>,
    ): ArrManagementSnapshot {
        // Only the management keys survive, so a service reporting {"tags", "queue"} yields a
        // snapshot capability set of {"tags"}.
        val supported = capabilities.intersect(ARR_MANAGEMENT_CAPABILITIES)
        val tags =
            if ("tags" in capabilities) {
                arr.tags().managementValue().map { ArrManagedTag(it.id, it.label) }
            } else {
                // An unsupported section is an empty list, so an empty section only means "none"
                // when its key is in the snapshot's capabilities.
                emptyList()
            }
        val qualityProfiles =
            if ("quality-profiles" in capabilities) {
                arr.qualityProfiles().managementValue().map {
                    ArrManagedQualityProfile(it.id, it.name, it.upgradeAllowed)
                }
            } else {
                emptyList()
            }
        val languageProfiles =
            if ("language-profiles" in capabilities) {
                arr.languageProfiles().managementValue().map {
                    ArrManagedProfile(it.id, it.name, it.upgradeAllowed)
                }
            } else {
                emptyList()
            }
        val customFormats =
            if ("custom-formats" in capabilities) {
                arr.customFormats().managementValue().map {
                    ArrManagedCustomFormat(it.id, it.name)
                }
            } else {
                emptyList()
            }
        val rootFolders =
            if ("root-folders" in capabilities) {
                arr.rootFolders().managementValue().map {
                    ArrManagedRootFolder(it.id, it.path, it.accessible, it.freeSpace)
                }
            } else {
                emptyList()
            }
        val blocklist =
            if ("blocklist" in capabilities) {
                // Only the first page of up to 100 blocklist records is loaded; later entries
                // never reach the snapshot.
                arr.blocklist(page = 1, pageSize = 100).managementValue().records.map {
                    // A record without a date keeps a null date string.
                    ArrManagedBlocklistItem(it.id, it.sourceTitle, it.date?.toString())
                }
            } else {
                emptyList()
            }
        val collections =
            if ("collections" in capabilities) {
                arr.collections().managementValue().map {
                    // A null monitored flag is treated as not monitored.
                    ArrManagedCollection(it.id, it.title, it.monitored == true)
                }
            } else {
                emptyList()
            }
        return ArrManagementSnapshot(
            serviceId = serviceId,
            capabilities = supported,
            tags = tags,
            qualityProfiles = qualityProfiles,
            languageProfiles = languageProfiles,
            customFormats = customFormats,
            rootFolders = rootFolders,
            blocklist = blocklist,
            collections = collections,
        )
    }

    /**
     * These keys must match the strings checked in managementSnapshot; a key added here without a
     * matching section shows as supported but always loads empty.
     */
    private companion object {
        val ARR_MANAGEMENT_CAPABILITIES =
            setOf(
                "tags",
                "quality-profiles",
                "language-profiles",
                "custom-formats",
                "root-folders",
                "blocklist",
                "collections",
            )
    }
}
