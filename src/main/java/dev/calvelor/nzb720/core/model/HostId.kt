/*
 * Wraps a host identifier string as an inline value class; a blank string throws
 * IllegalArgumentException at construction.
 */
package dev.calvelor.nzb720.core.model

@JvmInline
value class HostId(val value: String) {
    init {
        require(value.isNotBlank()) { "HostId cannot be blank" }
    }
}
