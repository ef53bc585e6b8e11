/*
 * Describes one existing request: its id, its nullable status and timestamps, its media and its
 * requester.
 */
package dev.calvelor.nzb720.service.media

import java.time.Instant

data class SeerrRequest(
    val id: Long,
    val status: SeerrRequestStatus?,
    val media: SeerrMedia,
    val requestedBy: String?,
    val createdAt: Instant?,
    val updatedAt: Instant?
)
