/*
 * Deletes an item and bumps the entity revision only when the deletion reports success.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef

internal suspend fun IntegratedRepositories.deleteCompletedEntry(item: ItemRef) {
    if (entities.delete(item)) {
        entityRevision.value += 1
    }
}
