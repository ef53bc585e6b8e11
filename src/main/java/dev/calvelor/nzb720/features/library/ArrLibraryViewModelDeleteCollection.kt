/*
 * Passes the service and id straight to deleteArrCollection and returns its Result unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.deleteCollection(serviceId: ServiceId, id: Long): Result<Unit> =
    deleteArrCollection(serviceId, id)
