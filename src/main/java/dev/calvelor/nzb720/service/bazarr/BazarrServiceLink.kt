/*
 * Links a source service to a target service under a role.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.ServiceId

internal data class BazarrServiceLink(
    val sourceServiceId: ServiceId,
    val role: BazarrLinkedServiceRole,
    val targetServiceId: ServiceId,
) {
    init {
        // Throws IllegalArgumentException when both ids are equal, so no service links to itself.
        require(sourceServiceId != targetServiceId) { "Bazarr cannot be linked to itself" }
    }
}
