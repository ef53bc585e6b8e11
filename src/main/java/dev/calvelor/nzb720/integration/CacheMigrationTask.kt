/*
 * Runs the legacy presentation cache migration for one service while holding a permit from the
 * graph's shared semaphore, so at most as many migrations run at once as it has permits. Failures
 * are reported to the startup fault gateway instead of being thrown.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import dev.calvelor.nzb720.startup.StartupFaultGateway

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withPermit

private class CacheMigrationTask(
    private val graph: AppGraph,
    private val service: ServicePublicEntity,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        graph.cacheMigrationPermits.withPermit {
            try {
                graph.legacyPresentationCacheMigration.migrate(service.serviceId)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                val frame = exception.stackTrace.firstOrNull()
                StartupFaultGateway.event(
                    "cache_migration_failed",
                    "type=${exception::class.java.simpleName};" +
                        "at=${frame?.className?.substringAfterLast('.')}.${frame?.methodName}:${frame?.lineNumber}",
                )
            }
        }
    }
}
