/*
 * Runs one batch of flights through the coordinator's runFlight as async children of the receiver
 * scope. Independent and library flights start together, and calendar flights start only once
 * every library job has finished. The result list comes from awaiting the independent and calendar
 * jobs.
 */
package dev.calvelor.nzb720.integration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class ForegroundBatch(
    private val independent: List<Pair<ForegroundFacet, ForegroundRefreshCoordinator.Flight>>,
    private val library: List<Pair<ForegroundFacet, ForegroundRefreshCoordinator.Flight>>,
    private val calendar: List<Pair<ForegroundFacet, ForegroundRefreshCoordinator.Flight>>,
    private val coordinator: ForegroundRefreshCoordinator,
    private val key: ForegroundRefreshCoordinator.Key,
    private val worker: ForegroundRefreshCoordinator.Worker,
) {
    suspend fun CoroutineScope.run(): List<Unit> {
        val independentJobs = independent.map { (facet, flight) ->
            async { coordinator.runFlight(key, worker, facet, flight) }
        }
        val libraryJobs = library.map { (facet, flight) ->
            async { coordinator.runFlight(key, worker, facet, flight) }
        }
        // Calendar flights start only after every library flight has finished.
        libraryJobs.awaitAll()
        val calendarJobs = calendar.map { (facet, flight) ->
            async { coordinator.runFlight(key, worker, facet, flight) }
        }
        // Library jobs are left out here because they were already awaited above; awaitAll
        // rethrows the first failure from any remaining job.
        return (independentJobs + calendarJobs).awaitAll()
    }
}
