/*
 * Lists the three movie panel kinds: reviews, similar titles and recommendations.
 */
package dev.calvelor.nzb720.integration

enum class TmdbMoviePanelKind { REVIEWS, SIMILAR, RECOMMENDED }
