/*
 * Wraps an opaque credential reference and rejects blank identifiers at construction.
 */
package dev.calvelor.nzb720.core.model

@JvmInline
value class CredentialHandle(val opaqueId: String) {

    init {
        require(opaqueId.isNotBlank()) { "CredentialHandle cannot be blank" }
    }
}
