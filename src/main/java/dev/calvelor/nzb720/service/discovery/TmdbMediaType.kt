/*
 * Maps TMDB media-type strings to enum values.
 */
package dev.calvelor.nzb720.service.discovery

enum class TmdbMediaType(internal val wireName: String) {
    MOVIE("movie"),
    TV("tv"),
    MULTI("multi");

    companion object {
        /**
         * The match is exact and case-sensitive, so null or unknown input returns null; for
         * example, "Movie" gives null.
         */
        fun fromWire(value: String?): TmdbMediaType? =
            entries.firstOrNull { candidate -> candidate.wireName == value }
    }
}
