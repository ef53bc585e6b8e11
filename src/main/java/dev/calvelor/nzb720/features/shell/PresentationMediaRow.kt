/*
 * Holds one library row for display, keyed by a stable identifier, with an optional subtitle.
 */
package dev.calvelor.nzb720.features.shell

internal data class PresentationMediaRow(
    val stableId: String,
    val title: String,
    val subtitle: String?,
    val status: String,
)
