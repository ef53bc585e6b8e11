package dev.calvelor.nzb720.features.settings

/** Result states of an operational credential migration, carrying only safe messages. */
sealed interface OperationalCredentialMigrationResult {
    data object Migrated : OperationalCredentialMigrationResult

    data object NotNeeded : OperationalCredentialMigrationResult

    /**
     * Only the non-success states carry a message for the user. Migrated and NotNeeded need no
     * text.
     */
    data class AuthorizationRequired(val safeMessage: String) : OperationalCredentialMigrationResult

    data class ReentryRequired(val safeMessage: String) : OperationalCredentialMigrationResult

    data class Failed(val safeMessage: String) : OperationalCredentialMigrationResult
}
