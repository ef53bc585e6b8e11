/*
 * Refreshes one service's library within a sync scope, reporting failure through Result.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.SyncScope

interface LibraryRefreshOperation {
    suspend fun refresh(serviceId: String, scope: SyncScope): Result<Unit>
}
