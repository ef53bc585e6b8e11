/*
 * Carries a certificate's SHA-256 fingerprint, subject, issuer and validity interval as plain
 * values.
 */
package dev.calvelor.nzb720.core.network

import java.time.Instant

data class EndpointCertificateReview(
    val sha256Fingerprint: String,
    val subject: String,
    val issuer: String,
    val validFrom: Instant,
    val validUntil: Instant,
)
