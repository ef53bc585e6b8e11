/*
 * Adapts the service registry to a suspending no-argument function that returns its online torrent
 * dispatch targets.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.indexer.TorrentDispatchTarget

private class TorrentReleaseDispatchCoordinator(
    private val registry: ServiceRegistry,
) : suspend () -> List<TorrentDispatchTarget> {
    override suspend fun invoke(): List<TorrentDispatchTarget> = registry.onlineTorrentTargets()
}
