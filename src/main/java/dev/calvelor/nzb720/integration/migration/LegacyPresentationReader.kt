/*
 * Lists legacy service ids and reads one service's bundle for a given dashboard position, possibly
 * null.
 */
package dev.calvelor.nzb720.integration.migration

import dev.calvelor.nzb720.core.model.ServiceId

interface LegacyPresentationReader {
    suspend fun discoverServiceIds(): List<ServiceId>
    suspend fun readService(
        serviceId: ServiceId,
        dashboardPosition: Int,
    ): LegacyPublicServiceBundle?
}
