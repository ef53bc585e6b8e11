/*
 * Severity levels that RedactingLogger forwards unchanged to SafeLogSink.write.
 */
package dev.calvelor.nzb720.core.security

enum class SafeLogPriority {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
