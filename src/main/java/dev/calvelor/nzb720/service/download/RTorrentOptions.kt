package dev.calvelor.nzb720.service.download

/**
 * rTorrent answers XML-RPC behind a web server; [rpcPath] is where that server mounts it.
 */
data class RTorrentOptions(
    val rpcPath: String = "/RPC2",
)
