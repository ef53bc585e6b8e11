/*
 * Holds a root folder id and new path, and sends both for one service to the repository when
 * invoked.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

private class UpdateRootFolderCall(
    private val id: Long,
    private val path: String,
) {
    suspend operator fun invoke(repository: ArrManagementRepository, serviceId: ServiceId) =
        repository.updateArrRootFolder(serviceId, id, path)
}
