/*
 * Contract for masking secrets in untrusted diagnostic text, returning the redacted copy.
 */
package dev.calvelor.nzb720.core.security

interface DiagnosticRedactor {
    fun redact(untrustedText: String): String
}
