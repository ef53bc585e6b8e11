/*
 * Passes cache settings straight to the integrated repositories' applyCachePolicy, adding no logic
 * of its own.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.features.settings.CacheSettings

private class ApplyCachePolicyReference(
    private val repositories: IntegratedRepositories,
) {
    suspend operator fun invoke(settings: CacheSettings) {
        repositories.applyCachePolicy(settings)
    }
}
