/*
 * Lists why operational initialization was requested; the Initializing readiness state carries
 * this value.
 */
package dev.calvelor.nzb720.integration

enum class OperationalInitializationReason {
    LEGACY_MIGRATION,
    PRESENTATION_READY,
    EXPLICIT_OPERATION,
}
