/*
 * Holds one library item as an immutable value: its reference, display text, status, dates,
 * quality and tags, plus optional extras such as custom formats, ratings and artwork.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.network.ArtworkCandidates
import java.time.Instant

/**
 * Nullable monitored and hasFile allow an unset state besides true and false; fields from tmdbId
 * onward have defaults, so callers may omit them.
 */
data class ArrLibraryEntry(
    val ref: ItemRef,
    val sourceLabel: String,
    val title: String,
    val subtitle: String?,
    val status: String,
    val monitored: Boolean?,
    val hasFile: Boolean?,
    val airDate: Instant?,
    val quality: String?,
    val tags: List<String>,
    val filesOrSeasons: List<String>,
    val updatedAt: Instant,
    val tmdbId: Long? = null,
    val customFormats: List<String> = emptyList(),
    val customFormatScore: Int? = null,
    val ratings: List<String> = emptyList(),
    val cutoffUnmet: Boolean = false,
    val artwork: ArtworkCandidates? = null,
)
