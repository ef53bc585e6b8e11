/*
 * Describes a directed, role-tagged link between two services.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.ServiceId

data class StoredServiceLink(
    val sourceServiceId: ServiceId,
    val role: String,
    val targetServiceId: ServiceId,
) {
    /**
     * Roles are uppercase tokens of up to 64 characters, and self-links throw.
     */
    init { require(role.matches(Regex("[A-Z][A-Z0-9_]{0,63}"))) { "Service link role is invalid" }; require(sourceServiceId != targetServiceId) { "A service cannot link to itself" } }
}
