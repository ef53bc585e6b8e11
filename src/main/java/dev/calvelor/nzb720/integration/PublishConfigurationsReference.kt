/*
 * Passes the list of configured services to the app graph's publishConfigurations without changing
 * or filtering it.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService

private class PublishConfigurationsReference(
    private val graph: AppGraph,
) {
    suspend operator fun invoke(configurations: List<ConfiguredService>) {
        graph.publishConfigurations(configurations)
    }
}
