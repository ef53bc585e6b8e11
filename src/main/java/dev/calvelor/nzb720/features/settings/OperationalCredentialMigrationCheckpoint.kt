/*
 * Names the ordered stages of an operational credential migration that observers are told about.
 */
package dev.calvelor.nzb720.features.settings

enum class OperationalCredentialMigrationCheckpoint {
    BEFORE_STAGING,
    AFTER_DESTINATION_WRITE,
    AFTER_STATE_PUBLICATION,
    AFTER_CREDENTIAL_PUBLICATION,
    BEFORE_SOURCE_CLEANUP
}
