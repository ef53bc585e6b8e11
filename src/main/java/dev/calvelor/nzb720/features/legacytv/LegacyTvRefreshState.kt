/*
 * Three mutually exclusive status values: idle, running or error.
 */
package dev.calvelor.nzb720.features.legacytv

enum class LegacyTvRefreshState {
    IDLE,
    RUNNING,
    ERROR,
}
