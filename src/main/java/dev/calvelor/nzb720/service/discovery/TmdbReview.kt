/*
 * Holds one TMDB review, where ID, author and content are required but URL, timestamps and rating
 * may be null.
 */
package dev.calvelor.nzb720.service.discovery

import java.time.Instant

data class TmdbReview(
    val id: String,
    val author: String,
    val content: String,
    val url: String?,
    val createdAt: Instant?,
    val updatedAt: Instant?,
    val rating: Double?
)
