/*
 * Describes a service failure with a message, plus an optional retry time and status code.
 */
package dev.calvelor.nzb720.core.model

import java.time.Instant

data class ServiceFailure(
    val kind: FailureKind,
    val safeMessage: String,
    val retryAfter: Instant? = null,
    val statusCode: Int? = null,
)
