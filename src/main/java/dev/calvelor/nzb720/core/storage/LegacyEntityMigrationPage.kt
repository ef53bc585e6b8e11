/*
 * Holds one page of legacy entity rows together with the count of rows scanned.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.EntitySnapshot

data class LegacyEntityMigrationPage(
    val rows: List<EntitySnapshot>,
    val scannedRowCount: Int,
)
