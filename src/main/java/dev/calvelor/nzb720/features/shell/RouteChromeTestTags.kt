/*
 * Fixed test tag strings for the route chrome's shared elements.
 */
package dev.calvelor.nzb720.features.shell

internal object RouteChromeTestTags {
    const val REFRESH = "route-refresh"
    const val REFRESH_PROGRESS = "route-refresh-progress"
    const val ROUTE_HEADING = "route-heading"
}
