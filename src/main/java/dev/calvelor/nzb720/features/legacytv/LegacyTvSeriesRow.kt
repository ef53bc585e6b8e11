/*
 * Immutable row data for one series; provider is "tvdb" unless given.
 */
package dev.calvelor.nzb720.features.legacytv

import dev.calvelor.nzb720.core.model.RemoteId

data class LegacyTvSeriesRow(
    val id: RemoteId,
    val title: String,
    val paused: Boolean,
    val provider: String = "tvdb",
)
