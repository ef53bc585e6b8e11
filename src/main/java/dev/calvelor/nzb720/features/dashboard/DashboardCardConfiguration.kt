package dev.calvelor.nzb720.features.dashboard

/**
 * One card's visibility and position; order is ascending, and a hidden card keeps its entry so it
 * can be shown again.
 */
data class DashboardCardConfiguration(
    val key: DashboardCardKey,
    val enabled: Boolean,
    val order: Int,
)
