/*
 * Passes log lines to a sink after running the message through the redactor and sanitizing the
 * tag.
 */
package dev.calvelor.nzb720.core.security

class RedactingLogger(
    private val sink: SafeLogSink,
    private val redactor: DiagnosticRedactor = DefaultDiagnosticRedactor,
) {
    fun log(priority: SafeLogPriority, tag: String, untrustedMessage: String) {
        // Each disallowed character becomes one underscore and the tag is cut to 40 characters, so
        // only an empty tag falls back to nzb720.
        val safeTag = tag.replace(Regex("[^A-Za-z0-9._-]"), "_").take(40).ifBlank { "nzb720" }
        sink.write(priority, safeTag, redactor.redact(untrustedMessage))
    }
}
