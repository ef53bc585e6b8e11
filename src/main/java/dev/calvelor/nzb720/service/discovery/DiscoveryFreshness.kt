/*
 * Holds a cache state, a fetch instant and whether the data came from cache.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.CacheState
import java.time.Instant

data class DiscoveryFreshness(
    val state: CacheState,
    val fetchedAt: Instant,
    val fromCache: Boolean,
)
