/*
 * Defines the suspend call that refreshes dashboard services, either the given set or a null set,
 * and returns a Result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId

/**
 * Refreshes the dashboard's services, reporting failure through Result instead of throwing.
 */
interface DashboardRefreshOperation {
    suspend fun refresh(serviceIds: Set<ServiceId>?): Result<Unit>
}
