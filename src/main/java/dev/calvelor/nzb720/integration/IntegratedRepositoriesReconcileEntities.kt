/*
 * Compares an adapter's seen refs with the stored entities the scope covers for one service. Those
 * that were not seen are deleted and returned.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope

/**
 * Deletes local entities within scope that the adapter no longer reports, returning them.
 */
internal suspend fun IntegratedRepositories.reconcileEntities(
    scope: SyncScope,
    serviceId: ServiceId,
    seen: Set<ItemRef>
) = run {
    // Attention and any other unlisted scope give an empty local list, so nothing is deleted for
    // them.
    val local =
        when (scope) {
            SyncScope.Full -> entities.list(serviceId)
            is SyncScope.Item ->
                entities
                    .list(serviceId, setOf(scope.ref.kind))
                    .filter { it.ref == scope.ref }
            is SyncScope.Kinds -> entities.list(serviceId, scope.kinds)
            else -> emptyList()
        }
    // For example, local refs A, B, C with seen {A, C} give stale [B].
    val stale = local.map { it.ref }.filter { it !in seen }
    stale.forEach { entities.delete(it) }
    // The revision rises once per call, however many entities were removed.
    if (stale.isNotEmpty()) entityRevision.value++
    stale
}
