/*
 * Lists the two media types Seerr uses and maps their wire text.
 */
package dev.calvelor.nzb720.service.media

/**
 * wireValue is the exact lowercase text.
 */
enum class SeerrMediaType(val wireValue: String) {
    MOVIE("movie"),
    TV("tv");

    companion object {
        /**
         * Matching is exact; any other text, such as "person" from a search, gives null.
         */
        fun fromWireValue(value: String): SeerrMediaType? =
            entries.firstOrNull { it.wireValue == value }
    }
}
