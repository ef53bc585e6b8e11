/*
 * Wraps an endpoint identifier string and rejects blank values when constructed.
 */
package dev.calvelor.nzb720.core.model

@JvmInline
value class EndpointId(val value: String) {
    init {
        require(value.isNotBlank()) { "EndpointId cannot be blank" }
    }
}
