/*
 * Holds a PEM certificate text together with its SHA-256 fingerprint string.
 */
package dev.calvelor.nzb720.features.settings

data class ReviewedCertificateDraft(
    val certificatePem: String,
    val sha256Fingerprint: String
)
