/*
 * Binds a trust record ID and endpoint to one X.509 certificate, and refuses construction unless
 * the given fingerprint matches the certificate's own.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import java.security.cert.X509Certificate

data class EndpointCertificateTrust(
    val recordId: String,
    val endpointId: EndpointId,
    val sha256Fingerprint: String,
    val certificate: X509Certificate,
) {
    init {
        require(recordId.isNotBlank()) { "Trust record ID cannot be blank" }
        // Accepts exactly 64 hex digits in either case, the length of a SHA-256 digest.
        require(sha256Fingerprint.matches(Regex("[A-Fa-f0-9]{64}"))) {
            "Certificate fingerprint must be SHA-256 hex"
        }
        // The case-insensitive comparison lets an uppercase reviewed fingerprint match a lowercase
        // computed one.
        require(certificateSha256Fingerprint(certificate).equals(sha256Fingerprint, ignoreCase = true)) {
            "Certificate fingerprint does not match the reviewed record"
        }
    }
}
