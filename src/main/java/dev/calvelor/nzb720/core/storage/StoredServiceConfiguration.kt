/*
 * Groups one service's host, endpoints, account, vault references, outgoing links and options, and
 * its init block rejects an inconsistent or malformed group at construction.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.EndpointProfile
import dev.calvelor.nzb720.core.model.HostProfile
import dev.calvelor.nzb720.core.model.ServiceAccount

data class StoredServiceConfiguration(
    val host: HostProfile,
    val endpoints: List<EndpointProfile>,
    val account: ServiceAccount,
    val references: List<ServiceVaultReference> = emptyList(),
    val links: List<StoredServiceLink> = emptyList(),
    val options: Map<String, String> = emptyMap(),
) {
    init {
        // Every link's source must equal account.serviceId.
        require(links.all { it.sourceServiceId == account.serviceId }) { "Service links must belong to their source service" }
        require(options.keys.all { it.matches(Regex("[a-z][a-z0-9-]{0,63}")) }) { "Service option key is invalid" }
        // Values are capped at 4096 characters and may hold no ISO control character, so a newline
        // is rejected.
        require(options.values.all { it.length <= 4_096 && it.none(Char::isISOControl) }) { "Service option value is invalid" }
    }
}
