/*
 * Refreshes each configured service concurrently and collects the failure messages shown on the
 * dashboard. Each service runs in its own async child with a 55-second deadline. Timeouts and
 * ordinary exceptions become messages that say cached data is retained. The results are awaited
 * together, and services that report no failures are dropped.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.settings.ConfiguredService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Result order follows the order of services after filtering. For example, with three services
 * where only the second fails, the result is a one-element list holding that service's id and
 * messages.
 */
internal suspend fun CoroutineScope.collectRefreshFailures(
    services: List<ConfiguredService>,
    repositories: IntegratedRepositories,
    coordinator: ForegroundRefreshCoordinator,
): List<Pair<ServiceId, List<String>>> = services.map { service ->
    async {
        service.serviceId to runCatching {
            // If this throws an ordinary exception, getOrElse below turns it into a failure
            // message instead of aborting the other services.
            val generation = repositories.requireConfigurationGeneration(service.serviceId)
            val facets = foregroundFacets(service.kind)
            // On timeout this yields null, and the elvis returns straight out of async, skipping
            // getOrElse, so only the deadline message is reported.
            val outcomes = withTimeoutOrNull(55_000L) {
                coordinator.request(
                    service.serviceId,
                    generation,
                    facets,
                    lease = RefreshLease.MANUAL,
                )
            } ?: return@async service.serviceId to listOf(
                service.canonicalDisplayName +
                    " — refresh did not finish before the dashboard deadline; cached data retained.",
            )
            ServiceRefreshOutcome(
                service.serviceId,
                service.canonicalDisplayName,
                outcomes,
            ).failures
        }.getOrElse { cause ->
            // Only ordinary exceptions become failure messages; cancellation and errors propagate.
            if (cause is CancellationException || cause !is Exception) {
                // Rethrowing makes awaitAll fail, so one cancelled or erroring service aborts the
                // whole collection.
                throw cause
            }
            listOf(
                service.canonicalDisplayName + " — " +
                    with(repositories) { cause.asForegroundRefreshFailure() }.safeMessage +
                    "; cached data retained.",
            )
        }
    }
}.awaitAll()
    .filter { it.second.isNotEmpty() }
