package dev.calvelor.nzb720.features.dashboard

/**
 * Every card starts visible, with sortOrder following DashboardCardKey declaration order from
 * zero.
 */
fun defaultDashboardCardConfiguration(): List<DashboardCardConfiguration> =
    DashboardCardKey.entries.mapIndexed { index, key ->
        DashboardCardConfiguration(
            key = key,
            visible = true,
            sortOrder = index,
        )
    }
