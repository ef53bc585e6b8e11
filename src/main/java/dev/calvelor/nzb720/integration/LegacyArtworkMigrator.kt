/*
 * Suspending function type taking an entity snapshot and an optional opened cache key.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EntitySnapshot

private fun interface LegacyArtworkMigrator {
    suspend operator fun invoke(snapshot: EntitySnapshot, openedCacheKey: String?)
}
