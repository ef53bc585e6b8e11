/*
 * Declares a suspending lookup that takes a service, a generation string, artwork candidates and
 * the current time, and returns bytes or null.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import java.time.Instant

internal interface LegacyArtworkReadThrough {
    suspend fun load(
        serviceId: ServiceId,
        generation: String,
        candidates: ArtworkCandidates,
        now: Instant,
    ): ByteArray?
}
