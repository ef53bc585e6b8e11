/*
 * Holds one page of legacy timeline events together with the count of rows scanned.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.TimelineEvent

data class LegacyTimelineMigrationPage(
    val rows: List<TimelineEvent>,
    val scannedRowCount: Int,
)
