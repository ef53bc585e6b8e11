package dev.calvelor.nzb720.integration

/**
 * Identifiers for the facets whose refresh progress is tracked individually.
 */
enum class ForegroundFacet {
    /**
     * Declaration order sets each entry's ordinal and its position in entries.
     */
    PROBE,
    LIBRARY_MOVIES,
    LIBRARY_SERIES_EPISODES,
    LIBRARY_MUSIC,
    LIBRARY_BOOKS,
    QUEUE,
    CALENDAR,
    SERVICE_DATA,
}
