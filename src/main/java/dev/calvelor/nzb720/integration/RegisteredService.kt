/*
 * Snapshot of one configured service with its adapter, capabilities, version, connection state and
 * optional message; by default it starts CONFIGURED with no capabilities.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.features.settings.ConfiguredService

data class RegisteredService(
    val configuration: ConfiguredService,
    val adapter: ServiceAdapter,
    val capabilities: List<Capability> = emptyList(),
    val version: String? = null,
    val state: RegistryConnectionState = RegistryConnectionState.CONFIGURED,
    val safeMessage: String? = null
)
