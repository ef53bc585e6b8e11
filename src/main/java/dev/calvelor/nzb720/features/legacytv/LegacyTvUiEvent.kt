/*
 * Sealed set of UI events for the legacy TV screen, so a when over them can be exhaustive without
 * an else branch. RefreshCapabilities is a single stateless object, while every other event is a
 * data class compared by value.
 */
package dev.calvelor.nzb720.features.legacytv

import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.service.legacytv.LegacyTvAddDraft
import dev.calvelor.nzb720.service.legacytv.LegacyTvEditDraft

sealed interface LegacyTvUiEvent {
    data object RefreshCapabilities : LegacyTvUiEvent
    data class SetQuality(val seriesId: RemoteId, val quality: String) : LegacyTvUiEvent
    data class SetPaused(val seriesId: RemoteId, val paused: Boolean) : LegacyTvUiEvent
    data class ScanDisk(val seriesId: RemoteId) : LegacyTvUiEvent
    data class RefreshMetadata(val seriesId: RemoteId) : LegacyTvUiEvent
    /**
     * Episode search takes the provider, season and episode numbers alongside the series id.
     */
    data class SearchEpisode(
        val seriesId: RemoteId,
        val provider: String,
        val season: Int,
        val episode: Int,
    ) : LegacyTvUiEvent

    /**
     * Add carries no series id, only the draft.
     */
    data class Add(val draft: LegacyTvAddDraft) : LegacyTvUiEvent

    data class Edit(
        val seriesId: Long,
        val provider: String,
        val draft: LegacyTvEditDraft,
    ) : LegacyTvUiEvent
}
