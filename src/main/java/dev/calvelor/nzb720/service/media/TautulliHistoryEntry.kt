package dev.calvelor.nzb720.service.media

import java.time.Instant

/** One Tautulli watch-history row. [historyId] is Tautulli's per-row id. */
data class TautulliHistoryEntry(
    val historyId: String,
    val referenceId: String?,
    val ratingKey: String?,
    val parentRatingKey: String?,
    val grandparentRatingKey: String?,
    val mediaType: String,
    val title: String,
    val parentTitle: String?,
    val grandparentTitle: String?,
    val userName: String?,
    val watchedAt: Instant?,
    val durationMillis: Long?,
    val percentComplete: Double?,
)
