/*
 * Holds per-endpoint security options; by default cleartext is not allowed, and a trust record ID
 * may be null but not blank.
 */
package dev.calvelor.nzb720.core.model

data class EndpointSecurityPolicy(
    val cleartextOptedIn: Boolean = false,
    val trustRecordId: String? = null,
) {
    init {
        require(trustRecordId == null || trustRecordId.isNotBlank()) { "Trust record ID cannot be blank" }
    }
}
