/*
 * Passes the service and id straight to deleteArrRootFolder and returns its Result unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.deleteRootFolder(serviceId: ServiceId, id: Long): Result<Unit> =
    deleteArrRootFolder(serviceId, id)
