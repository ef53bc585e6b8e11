package dev.calvelor.nzb720.features.dashboard

/**
 * Reachability of one service, or of all of them together; PARTIAL means some but not all are
 * online.
 */
enum class DashboardConnectionState {
    ONLINE,
    PARTIAL,
    OFFLINE,
    ERROR,
    UNKNOWN,
}
