/*
 * Looks up cached artwork bytes in the SQLite artwork store for one service and generation,
 * returning null when nothing usable is found.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import dev.calvelor.nzb720.core.storage.ArtworkCacheKeyDeriver
import dev.calvelor.nzb720.core.storage.SqliteArtworkCacheStore
import java.time.Instant

internal class EncryptedLegacyArtworkReadThrough(
    private val disk: SqliteArtworkCacheStore,
    private val keys: ArtworkCacheKeyDeriver,
) : LegacyArtworkReadThrough {
    override suspend fun load(
        serviceId: ServiceId,
        generation: String,
        candidates: ArtworkCandidates,
        now: Instant,
    ): ByteArray? = runCatching {
        // The key is derived from the service, the generation, the authenticated path and the
        // public fallback URL. Any exception from deriving the key or from the lookup becomes
        // null, just as a miss does, so callers cannot tell a failure from an absent entry.
        disk.get(
            keyHmac = keys.derive(
                serviceId = serviceId,
                generation = generation,
                authenticatedPath = candidates.authenticatedPath,
                publicFallbackUrl = candidates.publicFallbackUrl,
            ),
            serviceId = serviceId,
            generation = generation,
            now = now,
        )?.bytes
    }.getOrElse { null }
}
