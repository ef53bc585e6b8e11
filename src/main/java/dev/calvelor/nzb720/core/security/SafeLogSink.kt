/*
 * Receives RedactingLogger's sanitized tag and redacted message; as a fun interface, a lambda can
 * implement it.
 */
package dev.calvelor.nzb720.core.security

fun interface SafeLogSink {
    fun write(priority: SafeLogPriority, tag: String, message: String)
}
