/*
 * Enumerates mutation stages, declared from PREPARED to COMPLETE, plus blocked and rolled-back
 * ends.
 */
package dev.calvelor.nzb720.integration

enum class MutationState { PREPARED, LEGACY_AND_VAULT_COMMITTED, PRESENTATION_COMMITTED, COMPATIBILITY_VERIFIED, COMPLETE, BLOCKED_REENTRY, ROLLED_BACK }
