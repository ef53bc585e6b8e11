/*
 * Starts one async refresh per service, waits for all of them, and joins their failure messages
 * into one list in serviceIds order.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.library.ArrRefreshTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

// Refresh the target for every service in parallel and return the aggregated warnings.
internal suspend fun CoroutineScope.collectServiceFailures(
    serviceIds: Set<ServiceId>,
    repositories: IntegratedRepositories,
    target: ArrRefreshTarget,
    force: Boolean,
    coordinator: ForegroundRefreshCoordinator,
): List<String> = serviceIds.map { serviceId ->
    async {
        // Uses the raw id when the registry lacks the service or its configuration.
        val serviceName = repositories.registry.services.value[serviceId]?.configuration?.canonicalDisplayName
            ?: serviceId.value
        // If the refresh runs past 55 seconds, the block yields null and produces one timeout
        // message instead.
        withTimeoutOrNull(55_000L) {
            // A missing generation throws here, and awaitAll rethrows it to the caller.
            val configurationGeneration = repositories.configurationGenerations[serviceId] ?: error("Service configuration is still loading")
            // Forced calls take the MANUAL lease; all others take VISIBLE_ACTIVITY.
            coordinator.request(serviceId, configurationGeneration, repositories.facetsFor(serviceId, target), force, if (force) RefreshLease.MANUAL else RefreshLease.VISIBLE_ACTIVITY)
        }?.let { ServiceRefreshOutcome(serviceId, serviceName, it).failureMessages(force) }
            ?: listOf("$serviceName — ${target.name.lowercase()} refresh did not finish before the screen deadline; cached data retained.")
    }
}.awaitAll().flatten()
