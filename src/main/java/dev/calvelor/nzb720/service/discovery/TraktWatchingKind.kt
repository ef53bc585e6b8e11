/*
 * Two cases that tell whether a watching item is a movie or an episode.
 */
package dev.calvelor.nzb720.service.discovery

enum class TraktWatchingKind {
    MOVIE,
    EPISODE
}
