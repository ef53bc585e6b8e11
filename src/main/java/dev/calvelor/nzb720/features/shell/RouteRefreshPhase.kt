/*
 * Progress states of a route refresh, held by RouteRefreshVisual.
 */
package dev.calvelor.nzb720.features.shell

internal enum class RouteRefreshPhase {
    IDLE,
    RUNNING,
    PARTIAL,
    ERROR,
}
