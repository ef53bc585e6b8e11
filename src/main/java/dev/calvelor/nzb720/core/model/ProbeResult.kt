/*
 * Models the outcome of probing a service as exactly one of three cases, each stamped with when it
 * was observed.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

/**
 * Because the interface is sealed, a when over it can cover all three cases without an else
 * branch.
 */
sealed interface ProbeResult {
    val observedAt: Instant

    data class Compatible(
        val version: String,
        val capabilities: Set<Capability>,
        override val observedAt: Instant,
    ) : ProbeResult

    data class Incompatible(
        val reason: String,
        override val observedAt: Instant,
    ) : ProbeResult

    /**
     * Carries a ServiceFailure rather than a reason string.
     */
    data class Unreachable(
        val failure: ServiceFailure,
        override val observedAt: Instant,
    ) : ProbeResult
}
