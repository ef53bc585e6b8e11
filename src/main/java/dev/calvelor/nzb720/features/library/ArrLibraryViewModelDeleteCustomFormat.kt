/*
 * Passes the service and id straight to deleteArrCustomFormat and returns its Result unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.deleteCustomFormat(serviceId: ServiceId, id: Long): Result<Unit> =
    deleteArrCustomFormat(serviceId, id)
