/*
 * Ranks download priorities from LOW up to FORCE.
 */
package dev.calvelor.nzb720.features.downloads

enum class DownloadPriority {
    LOW,
    NORMAL,
    HIGH,
    FORCE,
}
