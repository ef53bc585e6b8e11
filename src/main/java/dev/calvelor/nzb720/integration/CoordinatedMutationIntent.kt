/*
 * Captures one planned coordinated mutation and validates it on construction, so any instance
 * holds well-formed identifiers, a hex SHA-256 fingerprint and versions of at least one.
 */
package dev.calvelor.nzb720.integration

import java.util.UUID

data class CoordinatedMutationIntent(
    val transactionId: String = UUID.randomUUID().toString(),
    val operationType: String,
    val serviceId: String,
    val expectedSourceGeneration: String?,
    val intendedDestinationGeneration: String,
    val sourceFingerprint: String,
    val intendedVaultIds: Set<String>,
    val aadVersion: Int,
    val keyVersion: Int,
) {
    /**
     * A failed check throws IllegalArgumentException; an empty intendedVaultIds set passes, and
     * expectedSourceGeneration is not checked.
     */
    init {
        require(transactionId.matches(SAFE_ID) && serviceId.matches(SAFE_ID)) { "Mutation identity is invalid" }
        require(operationType.matches(SAFE_CODE)) { "Mutation operation is invalid" }
        require(intendedDestinationGeneration.matches(SAFE_ID)) { "Mutation destination generation is invalid" }
        require(sourceFingerprint.matches(SHA_256)) { "Mutation source fingerprint is invalid" }
        require(intendedVaultIds.all { it.matches(SAFE_ID) }) { "Intended vault identity is invalid" }
        require(aadVersion >= 1 && keyVersion >= 1) { "Mutation cryptographic version is invalid" }
    }

    private companion object {
        /**
         * matches needs the whole string: first character alphanumeric, at most 256 characters.
         */
        val SAFE_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,255}")
        val SAFE_CODE = Regex("[A-Z][A-Z0-9_]{0,63}")
        /**
         * Case-insensitive, so uppercase digests also pass.
         */
        val SHA_256 = Regex("""(?i)[0-9a-f]{64}""")
    }
}
