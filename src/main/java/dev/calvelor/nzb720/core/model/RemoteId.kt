/*
 * Wraps a remote identifier string and rejects blank values at construction.
 */
package dev.calvelor.nzb720.core.model

@JvmInline
value class RemoteId(val value: String) {
    init {
        require(value.isNotBlank()) { "RemoteId cannot be blank" }
    }
}
