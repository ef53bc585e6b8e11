package dev.calvelor.nzb720.background

import java.time.Instant

/**
 * What a background run found, reduced to a count so no title or host leaves the app through the
 * notification shade. The id replaces an earlier notification with the same id.
 */
data class LocalSyncNotification(
    val id: String,
    val observedAt: Instant,
    val changedEntityCount: Int,
)
