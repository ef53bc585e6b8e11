package dev.calvelor.nzb720.features.dashboard

/** Where a calendar item stands in its download, read from the item's cached state. */
enum class DashboardDownloadState {
    QUEUED,
    DOWNLOADING,
    AVAILABLE,
    FAILED,
    UNKNOWN,
}
