/*
 * Adapts the service registry to a suspending no-argument function that returns the registry's
 * online Usenet dispatch targets.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.indexer.UsenetDispatchTarget

/** Supplies the registry's online Usenet dispatch targets. */
private class ReleaseDispatchCoordinator(
    private val registry: ServiceRegistry,
) : suspend () -> List<UsenetDispatchTarget> {
    override suspend fun invoke(): List<UsenetDispatchTarget> = registry.onlineUsenetTargets()
}
