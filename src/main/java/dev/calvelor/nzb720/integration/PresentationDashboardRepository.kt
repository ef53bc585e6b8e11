/*
 * Serves dashboard data from the presentation cache and sends layout edits and refreshes to
 * optional operations; when an operation is absent, the call returns a failed Result with a fixed
 * code, so cached data stays readable before credentials or the layout store are ready.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration
import dev.calvelor.nzb720.features.dashboard.DashboardData
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.dashboard.defaultDashboardCardConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class PresentationDashboardRepository(
    private val cache: RoomPresentationCacheStore,
    private val cardConfiguration: Flow<List<DashboardCardConfiguration>> = flowOf(defaultDashboardCardConfiguration()),
    private val layoutMutation: DashboardLayoutMutation? = null,
    private val refreshOperation: DashboardRefreshOperation? = null,
) : DashboardRepository {
    override fun observeDashboard(): Flow<DashboardData> = cache.observeDashboard()

    override fun observeCardConfiguration(): Flow<List<DashboardCardConfiguration>> = cardConfiguration

    override suspend fun updateCardConfiguration(configuration: List<DashboardCardConfiguration>): Result<Unit> =
        layoutMutation?.update(configuration) ?: unavailable(
            "DASHBOARD_LAYOUT_STORE_NOT_READY",
            "Dashboard card settings are temporarily unavailable.",
        )

    /**
     * A null serviceIds set is passed to the refresh operation unchanged.
     */
    override suspend fun refresh(serviceIds: Set<ServiceId>?): Result<Unit> =
        refreshOperation?.refresh(serviceIds) ?: unavailable(
            "DASHBOARD_CREDENTIALS_NOT_READY",
            "Dashboard refresh is temporarily unavailable while credentials become ready; cached service data remains available.",
        )
}
