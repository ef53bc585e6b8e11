/*
 * Describes a configured endpoint: its origin URI, base path, cleartext opt-in, role (PRIMARY by
 * default) and an optional TLS trust record ID.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointRole
import java.net.URI

data class ConfiguredEndpoint(
    val endpointId: EndpointId,
    val origin: URI,
    val basePath: String,
    val cleartextOptIn: Boolean,
    val role: EndpointRole = EndpointRole.PRIMARY,
    val trustRecordId: String? = null,
) {
    init {
        // Null means no trust record, while an empty or whitespace-only ID throws.
        require(trustRecordId == null || trustRecordId.isNotBlank()) { "TLS trust record ID cannot be blank" }
    }
}
