/*
 * Suspending function type that returns the list of configured services when invoked.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.ConfiguredService

private fun interface ConfiguredServiceLister {
    suspend operator fun invoke(): List<ConfiguredService>
}
