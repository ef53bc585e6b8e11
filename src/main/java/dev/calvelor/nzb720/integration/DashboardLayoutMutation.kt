/*
 * Defines the suspend call that stores a new dashboard card layout and returns its outcome as a
 * Result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration

/**
 * Stores a new dashboard card layout, reporting failure through Result instead of throwing.
 */
interface DashboardLayoutMutation {
    suspend fun update(configuration: List<DashboardCardConfiguration>): Result<Unit>
}
