/*
 * Holds a newly supplied secret with its purpose, optional header name and endpoint, and validates
 * them on construction. Callers read the bytes through useBytes and close the draft when done,
 * which zeroes the array.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.security.SecretPurpose
import java.io.Closeable

/** Carrier for newly supplied secret bytes; closing it zeroes them. */
class CredentialDraft(
    val purpose: SecretPurpose,
    secret: ByteArray,
    val headerName: String? = null,
    val endpointId: EndpointId? = null,
) : Closeable {
    /**
     * The caller's array is kept without a copy, so closing the draft also zeroes the caller's
     * array.
     */
    private val material = secret

    init {
        require(material.isNotEmpty()) { "Credential values cannot be empty" }
        require(material.size <= MAX_SECRET_BYTES) { "Credential values must be at most $MAX_SECRET_BYTES bytes" }
        // A header name is required for CUSTOM_HEADER and must be null for every other purpose.
        require((purpose == SecretPurpose.CUSTOM_HEADER) == (headerName != null)) {
            "A custom authentication header requires exactly one explicit header name"
        }
        headerName?.let(::validateAuthenticationHeaderName)
        if (purpose in setOf(SecretPurpose.CUSTOM_HEADER, SecretPurpose.COOKIE)) {
            // Re-encoding the decoded text and comparing it with the original bytes rejects
            // invalid UTF-8, because malformed sequences decode to replacement characters that
            // encode differently.
            val text = String(material, Charsets.UTF_8)
            require(
                text.encodeToByteArray().contentEquals(material) &&
                    text.none { it == '\r' || it == '\n' || it.code < 0x20 },
            ) { "Header and cookie credentials must be valid single-line UTF-8" }
        }
    }

    /** Lends the raw secret bytes to [block] without copying them. */
    internal suspend fun <T> useBytes(block: suspend (ByteArray) -> T): T = block(material)

    override fun close() {
        material.fill(0)
    }

    private companion object {
        const val MAX_SECRET_BYTES = 16_384
    }
}
