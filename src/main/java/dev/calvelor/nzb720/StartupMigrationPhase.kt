/*
 * Six named stages of a startup migration, declared from NOT_STARTED to COMPLETE.
 */
package dev.calvelor.nzb720

internal enum class StartupMigrationPhase {
    NOT_STARTED,
    RUNNING,
    AUTHORIZATION_REQUIRED,
    REENTRY_REQUIRED,
    RECOVERY,
    COMPLETE
}
