/*
 * Groups a movie's reviews, similar titles and recommendations, each held as its own
 * TmdbLoadResult beside a source label.
 */
package dev.calvelor.nzb720.service.discovery

data class TmdbMoviePanels(
    val sourceLabel: String,
    val reviews: TmdbLoadResult<TmdbPage<TmdbReview>>,
    val similar: TmdbLoadResult<TmdbPage<TmdbMedia>>,
    val recommendations: TmdbLoadResult<TmdbPage<TmdbMedia>>
)
