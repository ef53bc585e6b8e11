/*
 * Models three outcomes of checking a draft: compatible with a version and capabilities, failed
 * with a service failure, or incompatible with a message.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure

internal sealed interface ConnectionDraftVerificationResult {
    data class Compatible(
        val version: String,
        val capabilities: List<CapabilityDisplay>,
    ) : ConnectionDraftVerificationResult

    data class Failed(val failure: ServiceFailure) : ConnectionDraftVerificationResult {
        /**
         * Wraps a bare message in a failure of kind UNKNOWN.
         */
        constructor(safeMessage: String) : this(
            ServiceFailure(FailureKind.UNKNOWN, safeMessage),
        )
        /**
         * Read from the wrapped failure, so both constructors expose the message the same way.
         */
        val safeMessage: String get() = failure.safeMessage
    }

    data class Incompatible(val safeMessage: String) : ConnectionDraftVerificationResult
}
