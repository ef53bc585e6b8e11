/*
 * Passes the service and id straight to deleteArrTag and returns its Result unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.deleteTag(serviceId: ServiceId, id: Long): Result<Unit> =
    deleteArrTag(serviceId, id)
