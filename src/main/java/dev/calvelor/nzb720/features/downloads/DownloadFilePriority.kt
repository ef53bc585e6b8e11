/*
 * Lists per-file priorities, from excluding the file up to high.
 */
package dev.calvelor.nzb720.features.downloads

enum class DownloadFilePriority {
    DO_NOT_DOWNLOAD,
    LOW,
    NORMAL,
    HIGH,
}
