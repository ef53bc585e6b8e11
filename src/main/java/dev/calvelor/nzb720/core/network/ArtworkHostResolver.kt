package dev.calvelor.nzb720.core.network

import java.net.InetAddress

/** Resolves public artwork hosts to their addresses. */
internal fun interface ArtworkHostResolver {
    fun resolve(host: String): Array<InetAddress>
}
