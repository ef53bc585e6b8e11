/*
 * Connectivity as search sees it; SearchUiState starts at UNKNOWN.
 */
package dev.calvelor.nzb720.features.search

/** Whether remote searches can run; UNKNOWN holds them back until the platform reports. */
enum class SearchNetworkState {
    ONLINE,
    OFFLINE,
    UNKNOWN,
}
