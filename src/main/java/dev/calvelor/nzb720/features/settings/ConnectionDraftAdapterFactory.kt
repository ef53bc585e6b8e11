/*
 * Builds a service adapter from a service configuration, a credential vault and a TLS setup. Being
 * a fun interface, it can be passed as a lambda.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.network.ScopedTlsConfiguration
import dev.calvelor.nzb720.core.security.CredentialVault

internal fun interface ConnectionDraftAdapterFactory {
    fun create(
        configuration: ConfiguredService,
        vault: CredentialVault,
        tls: ScopedTlsConfiguration,
    ): ServiceAdapter
}
