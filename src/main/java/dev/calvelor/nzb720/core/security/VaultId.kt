/*
 * Wraps a vault record identifier, rejecting blank or whitespace-only strings.
 */
package dev.calvelor.nzb720.core.security

@JvmInline
public value class VaultId(public val value: String) {
    init {
        require(value.isNotBlank()) { "VaultId cannot be blank" }
    }
}
