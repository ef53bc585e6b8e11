/*
 * Waits for a retiring worker job to finish, then, under the coordinator lock, removes its
 * retiring entry only if that same job is still mapped to the key.
 */
package dev.calvelor.nzb720.integration

import kotlinx.coroutines.Job

private class RetiringJobRemover(
    private val job: Job,
    private val coordinator: ForegroundRefreshCoordinator,
    private val key: ForegroundRefreshCoordinator.Key,
) {
    suspend operator fun invoke() {
        job.join()
        synchronized(coordinator.lock) {
            coordinator.retiring.remove(key, job)
        }
    }
}
