/*
 * Enumerates the states a download item can report, including UNKNOWN.
 */
package dev.calvelor.nzb720.features.downloads

enum class DownloadItemState {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    VERIFYING,
    EXTRACTING,
    SEEDING,
    COMPLETED,
    FAILED,
    WARNING,
    UNKNOWN,
}
