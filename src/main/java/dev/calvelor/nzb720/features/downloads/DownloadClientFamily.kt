/*
 * Names the seven kinds of download client that a DownloadClientRef can refer to.
 */
package dev.calvelor.nzb720.features.downloads

/** A download-client implementation. */
enum class DownloadClientFamily {
    SABNZBD,
    NZBGET,
    QBITTORRENT,
    TRANSMISSION,
    DELUGE,
    UTORRENT,
    RTORRENT,
}
