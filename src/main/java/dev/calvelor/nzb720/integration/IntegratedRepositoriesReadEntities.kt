/*
 * Loads entities for each requested service, and only Kinds and Item scopes narrow the query by
 * kind. It then filters the rows to those the sync scope covers.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope

/**
 * Full, Attention and any other scope pass an empty kind set to the list call, and only the filter
 * below narrows their rows.
 */
internal suspend fun IntegratedRepositories.readEntities(
    serviceIds: Set<ServiceId>,
    scope: SyncScope
) = serviceIds.flatMap { service ->
    entities.list(
        service,
        when (scope) {
            is SyncScope.Kinds -> scope.kinds
            is SyncScope.Item -> setOf(scope.ref.kind)
            else -> emptySet()
        }
    )
}.filter {
    when (scope) {
        SyncScope.Full -> true
        // Only the entity side is lowercased, so a coarseState of "Failed" matches only if
        // ATTENTION_STATES holds "failed".
        SyncScope.Attention -> it.coarseState.lowercase() in IntegratedRepositories.ATTENTION_STATES
        is SyncScope.Kinds -> it.ref.kind in scope.kinds
        is SyncScope.Item ->
            it.ref.serviceId == scope.ref.serviceId &&
                it.ref.kind == scope.ref.kind &&
                it.ref.remoteId == scope.ref.remoteId
    }
}
