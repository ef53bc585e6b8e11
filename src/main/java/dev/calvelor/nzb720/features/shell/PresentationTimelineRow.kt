/*
 * Holds one activity timeline row with an optional subtitle and a Long occurrence time.
 */
package dev.calvelor.nzb720.features.shell

internal data class PresentationTimelineRow(
    val stableId: String,
    val title: String,
    val subtitle: String?,
    val occurredAt: Long,
)
