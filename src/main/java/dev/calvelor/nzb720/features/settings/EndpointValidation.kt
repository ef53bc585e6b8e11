/*
 * Result of checking a draft: a configured endpoint, or a message for the user.
 */
package dev.calvelor.nzb720.features.settings

sealed interface EndpointValidation {
    data class Valid(val endpoint: ConfiguredEndpoint) : EndpointValidation
    data class Invalid(val safeMessage: String) : EndpointValidation
}
