/*
 * Turns pasted PEM text into one X.509 certificate, reports its SHA-256 fingerprint with subject,
 * issuer and validity for review, and builds a trust record only when the reviewed fingerprint
 * matches the parsed certificate. Both public entry points share one size-bounded parser, so the
 * reviewed and stored certificates pass the same checks.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.EndpointId
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Locale

private const val MAX_CERTIFICATE_DER_LENGTH = 48 * 1024
private const val MAX_CERTIFICATE_TEXT_LENGTH = 64 * 1024

/**
 * Matched against the whole trimmed text, so surrounding text or a second certificate fails; the
 * body may contain line breaks.
 */
private val PEM_CERTIFICATE = Regex(
    "-----BEGIN CERTIFICATE-----\\s*([A-Za-z0-9+/=\\r\\n]+)\\s*-----END CERTIFICATE-----",
    RegexOption.DOT_MATCHES_ALL,
)

/** Parses a single PEM certificate and summarizes it for the user to review. */
fun inspectEndpointCertificate(certificatePem: String): EndpointCertificateReview {
    val certificate = parseEndpointCertificatePem(certificatePem)
    return EndpointCertificateReview(
        sha256Fingerprint = certificateSha256Fingerprint(certificate),
        subject = certificate.subjectX500Principal.name,
        issuer = certificate.issuerX500Principal.name,
        validFrom = certificate.notBefore.toInstant(),
        validUntil = certificate.notAfter.toInstant(),
    )
}

/** Builds a trust record from a certificate and the fingerprint the user reviewed. */
fun parseReviewedEndpointCertificate(
    recordId: String,
    endpointId: EndpointId,
    certificatePem: String,
    reviewedSha256Fingerprint: String,
): EndpointCertificateTrust {
    val certificate = parseEndpointCertificatePem(certificatePem)
    val fingerprint = normalizeSha256Fingerprint(reviewedSha256Fingerprint)
    // Parsing and hashing again rejects a PEM that changed between review and saving.
    require(certificateSha256Fingerprint(certificate) == fingerprint) {
        "Certificate does not match the reviewed SHA-256 fingerprint"
    }
    return EndpointCertificateTrust(
        recordId = recordId,
        endpointId = endpointId,
        sha256Fingerprint = fingerprint,
        certificate = certificate,
    )
}

fun normalizeSha256Fingerprint(value: String): String {
    // Colons and whitespace are removed and letters uppercased, e.g. "ab:cd …" becomes "ABCD…",
    // which must then be exactly 64 hex digits.
    val normalized = value.filterNot { it == ':' || it.isWhitespace() }.uppercase(Locale.ROOT)
    require(normalized.matches(Regex("[A-F0-9]{64}"))) {
        "Enter a complete SHA-256 certificate fingerprint"
    }
    return normalized
}

fun certificateSha256Fingerprint(certificate: X509Certificate): String =
    MessageDigest.getInstance("SHA-256").digest(certificate.encoded).toHex()

private fun parseEndpointCertificatePem(certificatePem: String): X509Certificate {
    require(certificatePem.length in 1..MAX_CERTIFICATE_TEXT_LENGTH) {
        "Certificate text is empty or too large"
    }
    val match = PEM_CERTIFICATE.matchEntire(certificatePem.trim())
        ?: throw IllegalArgumentException("Paste exactly one PEM encoded X.509 certificate")
    val der = try {
        // The MIME decoder accepts the line breaks that PEM bodies contain.
        Base64.getMimeDecoder().decode(match.groupValues[1])
    } catch (e: IllegalArgumentException) {
        throw IllegalArgumentException("Certificate PEM is not valid base64")
    }
    require(der.size in 1..MAX_CERTIFICATE_DER_LENGTH) { "Certificate is empty or too large" }
    val certificate = ByteArrayInputStream(der).use { input ->
        CertificateFactory.getInstance("X.509").generateCertificate(input)
    }
    return certificate as? X509Certificate
        ?: throw IllegalArgumentException("Certificate is not X.509")
}

private fun ByteArray.toHex(): String = joinToString("") {
    // Masking with 0xFF avoids negative values, e.g. byte -1 becomes "FF" and byte 10 becomes
    // "0A".
    it.toInt().and(0xFF).toString(16).padStart(2, '0').uppercase(Locale.ROOT)
}
