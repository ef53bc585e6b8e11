/*
 * Dashboard data source: flows of the dashboard contents and the card configuration, plus suspend
 * calls to save the configuration and to refresh, each returning a Result.
 */
package dev.calvelor.nzb720.features.dashboard

import dev.calvelor.nzb720.core.model.ServiceId
import kotlinx.coroutines.flow.Flow

interface DashboardRepository {
    fun observeDashboard(): Flow<DashboardData>

    fun observeCardConfiguration(): Flow<List<DashboardCardConfiguration>>

    suspend fun updateCardConfiguration(configuration: List<DashboardCardConfiguration>): Result<Unit>

    suspend fun refresh(serviceIds: Set<ServiceId>? = null): Result<Unit>
}
