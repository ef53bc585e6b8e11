/*
 * Enumerates five TMDB browse sections by name.
 */
package dev.calvelor.nzb720.service.discovery

enum class TmdbBrowseSection { TRENDING, POPULAR, NOW_PLAYING, UPCOMING, AIRING_TODAY }
