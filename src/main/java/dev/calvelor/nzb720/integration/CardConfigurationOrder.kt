/*
 * Orders dashboard card configurations by their order value, lowest first, through compareValues;
 * equal values compare as 0.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.dashboard.DashboardCardConfiguration
import kotlin.comparisons.compareValues

private object CardConfigurationOrder : Comparator<DashboardCardConfiguration> {
    override fun compare(a: DashboardCardConfiguration, b: DashboardCardConfiguration): Int =
        compareValues(a.order, b.order)
}
