/*
 * Describes one playback session with its media keys, titles, user, state and progress; only
 * sessionKey, mediaType, title and state are non-null.
 */
package dev.calvelor.nzb720.service.media

import java.time.Instant

data class TautulliSession(
    val sessionKey: String,
    val sessionId: String?,
    val ratingKey: String?,
    val parentRatingKey: String?,
    val grandparentRatingKey: String?,
    val mediaType: String,
    val title: String,
    val parentTitle: String?,
    val grandparentTitle: String?,
    val userName: String?,
    val state: String,
    val progressPercent: Double?,
    val startedAt: Instant?,
)
