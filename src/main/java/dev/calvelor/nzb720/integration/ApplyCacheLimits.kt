/*
 * Saves the new cache settings, then has the repositories enforce them. A user-facing summary of
 * the outcome goes into the shared message state.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.features.settings.CacheMaintenanceResult
import dev.calvelor.nzb720.features.settings.CacheSettings

internal suspend fun applyCacheLimits(
    graph: AppGraph,
    settings: CacheSettings,
    message: MutableState<String?>,
) {
    // Settings are stored before enforcement, so they persist even when applying the policy fails.
    graph.settingsStore.update { it.copy(cache = settings) }
    val result = graph.repositories.applyCachePolicy(settings)
    message.value =
        when (result) {
            is CacheMaintenanceResult.Failed -> result.safeMessage
            is CacheMaintenanceResult.Complete ->
                "Cache limits applied; ${result.reclaimedBytes} encrypted bytes reclaimed."

            CacheMaintenanceResult.NothingToClear -> "Cache limits applied."
        }
}
