/*
 * Names the two lanes a download appears in: queue or history.
 */
package dev.calvelor.nzb720.features.downloads

enum class DownloadLane {
    QUEUE,
    HISTORY,
}
