/*
 * Outcome of a connection test in four variants: Compatible carries version and capability
 * details, the other three carry a message, and Unreachable reads its message from the wrapped
 * failure.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceFailure

sealed interface ConnectionTestResult {
    data class Compatible(
        val version: String,
        val capabilities: List<CapabilityDisplay>,
    ) : ConnectionTestResult

    data class Incompatible(val safeMessage: String) : ConnectionTestResult
    data class Invalid(val safeMessage: String) : ConnectionTestResult

    data class Unreachable(val failure: ServiceFailure) : ConnectionTestResult {
        val safeMessage: String
            get() = failure.safeMessage
    }
}
