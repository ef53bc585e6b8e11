/*
 * Passes the service and label straight to createArrTag and returns its Result unchanged.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

suspend fun ArrManagementRepository.createTag(serviceId: ServiceId, label: String): Result<Unit> =
    createArrTag(serviceId, label)
