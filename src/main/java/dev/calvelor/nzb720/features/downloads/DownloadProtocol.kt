/*
 * Distinguishes the two transfer protocols: Usenet and torrent.
 */
package dev.calvelor.nzb720.features.downloads

enum class DownloadProtocol {
    USENET,
    TORRENT,
}
