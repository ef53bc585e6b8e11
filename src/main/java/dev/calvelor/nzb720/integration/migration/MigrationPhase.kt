/*
 * Names the stages a migration can report; the bundle's publicationPhase picks among
 * PUBLIC_CONFIG_COMMITTED, CREDENTIALS_PENDING and BLOCKED_INVALID_ENDPOINT.
 */
package dev.calvelor.nzb720.integration.migration

enum class MigrationPhase {
    DISCOVERED,
    PUBLIC_CONFIG_IN_PROGRESS,
    PUBLIC_CONFIG_COMMITTED,
    ENTITIES_IN_PROGRESS,
    TIMELINE_IN_PROGRESS,
    WIDGET_SEARCH_IN_PROGRESS,
    CREDENTIALS_PENDING,
    CREDENTIALS_VERIFIED,
    ARTWORK_READ_THROUGH,
    COMPLETE_EXCEPT_LEGACY_ARTWORK,
    BLOCKED_INVALID_ENDPOINT,
    REENTRY_REQUIRED,
}
