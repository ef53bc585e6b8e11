/*
 * Points a service at another configured service by id, tagged with the role the target plays.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.ServiceId

data class ConfiguredServiceLink(
    val role: ConfiguredServiceLinkRole,
    val targetServiceId: ServiceId,
)
