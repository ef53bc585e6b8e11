/*
 * Expresses a setup form check result: valid, or invalid with a message.
 */
package dev.calvelor.nzb720.features.settings

sealed interface SetupFormValidation {
    data object Valid : SetupFormValidation
    data class Invalid(val safeMessage: String) : SetupFormValidation
}
