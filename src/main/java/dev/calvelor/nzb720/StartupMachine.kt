/*
 * Holds one immutable snapshot of startup state: loaded inputs, theme, app unlock, migration
 * progress, shell readiness, foreground status and queued authorization requests.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.ui.DesignTheme

/**
 * Every field has a default, so a no-argument call gives the initial state, and data class
 * equality compares all thirteen fields.
 */
internal data class StartupMachine(
    val inputsLoaded: Boolean = false,
    val designTheme: DesignTheme? = null,
    val appUnlockRequired: Boolean = false,
    val appUnlockMessage: String? = null,
    val migrationPhase: StartupMigrationPhase = StartupMigrationPhase.NOT_STARTED,
    val migrationServiceId: String? = null,
    val migrationMessage: String? = null,
    val migrationRetryable: Boolean = true,
    val shellReady: Boolean = false,
    val foreground: Boolean = true,
    val readyEffectActive: Boolean = false,
    val readyGeneration: Long = 0,
    val authorizationQueue: List<AuthorizationRequest> = emptyList(),
)
