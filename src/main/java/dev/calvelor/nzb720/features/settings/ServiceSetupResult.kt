/*
 * Result of saving a service setup: the saved service, or a message for invalid input or failure.
 */
package dev.calvelor.nzb720.features.settings

sealed interface ServiceSetupResult {
    data class Saved(val service: ConfiguredService) : ServiceSetupResult
    data class Invalid(val safeMessage: String) : ServiceSetupResult
    data class Failed(val safeMessage: String) : ServiceSetupResult
}
