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

/**
 * Each override below forwards a service id and a section key string with one adapter call.
 */
class IntegratedRepositories : LibraryRepository,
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
    /**
     * Unlike the other mutations here, this one goes through libraryArrMutation and receives the
     * adapter as a parameter rather than as the lambda receiver.
     */
    override suspend fun updateArrMetadataProfile(serviceId: String, id: Long, name: String): Result<Unit> =
        libraryArrMutation(serviceId, "metadata-profiles") { adapter ->
            adapter.updateMetadataProfile(id, name)
        }

        override suspend fun updateArrLanguageProfile(
            serviceId: String,
            id: Long,
            name: String,
            upgradeAllowed: Boolean?
        ): Result<Unit> = arrMutation(serviceId, "language-profiles") {
            updateLanguageProfile(id, name, upgradeAllowed)
        }

        override suspend fun createArrCustomFormat(serviceId: String, name: String): Result<Unit> =
    arrMutation(serviceId, "custom-formats") { createCustomFormat(name) }

        override suspend fun renameArrCustomFormat(serviceId: String, id: Long, name: String): Result<Unit> =
            arrMutation(serviceId, "custom-formats") { renameCustomFormat(id, name) }

        override suspend fun deleteArrCustomFormat(serviceId: String, id: Long): Result<Unit> =
    arrMutation(serviceId, "custom-formats") { deleteCustomFormat(id) }

        override suspend fun createArrRootFolder(serviceId: String, path: String): Result<Unit> =
    arrMutation(serviceId, "root-folders") {
            createRootFolder(path)
        }

        override suspend fun updateArrRootFolder(serviceId: String, id: Long, path: String): Result<Unit> =
            arrMutation(serviceId, "root-folders") {
                // singleOrNull yields null both when no folder has this id and when several do, so
                // either case ends in the "not found" error instead of updating an arbitrary
                // folder.
                val folder = rootFolders().managementValue().singleOrNull { it.id == id }
                    ?: error("Root folder was not found")
                // The update sends back every field read for the folder with only "path" replaced,
                // and the new path is trimmed, e.g. " /media " becomes "/media".
                updateRootFolder(
                    ArrJson.Object(folder.raw.fields + ("path" to ArrJson.StringValue(path.trim())))
                )
            }

        override suspend fun deleteArrRootFolder(serviceId: String, id: Long): Result<Unit> =
    arrMutation(serviceId, "root-folders") { deleteRootFolder(id) }
}
