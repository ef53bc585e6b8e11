/*
 * Pairs a torrent client adapter with its categories and magnet and torrent-file support flags,
 * and checks them when built.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ServiceKind

data class TorrentDispatchTarget(
    val adapter: ServiceAdapter,
    val kind: ServiceKind,
    val categories: List<String>,
    val online: Boolean,
    val supportsMagnets: Boolean,
    val supportsTorrentFiles: Boolean,
) {
    init {
        // Only the five kinds in CONFIRMED_TORRENT_CLIENTS pass; any other ServiceKind throws
        // IllegalArgumentException.
        require(kind in CONFIRMED_TORRENT_CLIENTS) { "Unsupported torrent dispatch target" }
        // Each category must be non-blank, at most 120 characters and free of control characters;
        // an empty list passes.
        require(categories.all { it.isNotBlank() && it.length <= 120 && it.none(Char::isISOControl) }) {
            "Invalid torrent target category"
        }
    }
    val serviceId get() = adapter.serviceId

    private companion object {
        private val CONFIRMED_TORRENT_CLIENTS = setOf(
            ServiceKind.QBITTORRENT, ServiceKind.TRANSMISSION, ServiceKind.DELUGE,
            ServiceKind.UTORRENT, ServiceKind.RTORRENT,
        )
    }
}
