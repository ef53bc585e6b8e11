/*
 * Closed set of four migration readiness states; only Blocked carries data, a code string.
 */
package dev.calvelor.nzb720.integration

sealed interface LegacyMigrationReadiness {
    data object NotRequested : LegacyMigrationReadiness
    data object Initializing : LegacyMigrationReadiness
    data object Complete : LegacyMigrationReadiness
    data class Blocked(val redactedCode: String) : LegacyMigrationReadiness
}
