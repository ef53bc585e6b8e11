package dev.calvelor.nzb720.features.dashboard

/**
 * Every card starts visible, with order following DashboardCardKey declaration order from
 * zero.
 */
fun defaultDashboardCardConfiguration(): List<DashboardCardConfiguration> =
    DashboardCardKey.entries.mapIndexed { index, key ->
        DashboardCardConfiguration(
            key = key,
            enabled = true,
            order = index,
        )
    }
