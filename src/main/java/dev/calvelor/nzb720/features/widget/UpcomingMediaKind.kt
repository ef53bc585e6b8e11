/*
 * Lists the media kinds the widget can show.
 */
package dev.calvelor.nzb720.features.widget

/** The media kinds the widget lists; the lowercase name is the deep link's item kind. */
enum class UpcomingMediaKind {
    MOVIE,
    SERIES,
    EPISODE,
}
