package dev.calvelor.nzb720.features.dashboard

/**
 * The dashboard's cards; names match the canonical settings DashboardCard entries, so the two map
 * by name.
 */
enum class DashboardCardKey {
    SERVICES,
    QUEUE,
    CALENDAR,
    QUICK_ACTIONS,
}
