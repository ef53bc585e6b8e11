/*
 * Typed wrapper that keeps service identifiers distinct from plain strings.
 */
package dev.calvelor.nzb720.core.model

@JvmInline
value class ServiceId(val value: String) {
    /**
     * Whitespace-only input also fails, throwing IllegalArgumentException.
     */
    init { require(value.isNotBlank()) { "ServiceId cannot be blank" } }
}
