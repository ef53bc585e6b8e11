/*
 * Runs one legacy TV library action chosen on the screen and writes its outcome into the screen's
 * state. Each event maps to a single adapter call, except an episode search, which may fall back
 * from V2 to V1. The outcome then decides between refreshing the stored series with a notice, or
 * showing an error.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.features.legacytv.LegacyTvUiEvent
import dev.calvelor.nzb720.features.legacytv.LegacyTvUiState
import dev.calvelor.nzb720.service.legacytv.LegacyTvAdapter
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one legacy TV library action with a fresh action id. An accepted action refreshes the
 * series list and shows a notice; a refused one shows the server's safe message. Loading is held
 * while the action runs, so the screen takes no second action meanwhile.
 */
internal suspend fun handleEvent(
    event: LegacyTvUiEvent,
    adapter: LegacyTvAdapter?,
    graph: AppGraph,
    serviceId: ServiceId,
    state: MutableState<LegacyTvUiState>,
) {
    // Without an adapter the event is ignored, and the state stays untouched, the loading flag
    // included.
    if (adapter == null) return
    // One id covers the whole event, so both episode-search attempts below share it.
    val actionId = ActionId(UUID.randomUUID().toString())
    // Clears the previous notice and error, so only this action's outcome is shown.
    state.value = state.value.copy(loading = true, error = null, queuedNotice = null)
    val result = try {
        when (event) {
            // No adapter call is made. The null result takes the not-accepted path below and shows
            // the fallback error.
            LegacyTvUiEvent.RefreshCapabilities -> null
            is LegacyTvUiEvent.SetQuality -> adapter.setQuality(event.seriesId, event.quality, actionId)
            is LegacyTvUiEvent.SetPaused -> adapter.setPaused(event.seriesId, event.paused, actionId)
            is LegacyTvUiEvent.ScanDisk -> adapter.scanDisk(event.seriesId, actionId)
            is LegacyTvUiEvent.RefreshMetadata -> adapter.refreshMetadata(event.seriesId, actionId)
            // V2 is tried first, as the adapter's own search action prefers it when a provider is
            // known; a server without V2 episode search refuses it and V1 takes the search.
            is LegacyTvUiEvent.SearchEpisode ->
                adapter.searchV2Episode(event.seriesId, event.provider, event.season, event.episode, actionId)
                    .takeUnless { it.outcome == ActionOutcome.REJECTED }
                    ?: adapter.searchV1Episode(event.seriesId, event.season, event.episode, actionId)
            is LegacyTvUiEvent.Add -> adapter.add(event.draft, actionId)
            is LegacyTvUiEvent.Edit -> adapter.editV2(RemoteId(event.seriesId.toString()), event.provider, event.draft, actionId)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Any adapter exception becomes a null result, which counts as refused and shows the
        // fallback text.
        null
    }
    // ACCEPTED and COMPLETED both count as accepted. REJECTED, any other outcome and a null result
    // do not.
    val accepted = result?.outcome == ActionOutcome.ACCEPTED || result?.outcome == ActionOutcome.COMPLETED
    // A failed refresh is swallowed, so the accepted notice still shows.
    if (accepted) runCatching { graph.repositories.refresh(serviceId, SyncScope.Kinds(setOf(ItemKind.SERIES))) }
    state.value = state.value.copy(
        loading = false,
        error = if (accepted) null else result?.failure?.safeMessage ?: "The legacy TV server did not take this action.",
        queuedNotice = if (accepted) "The legacy TV server took the action." else null,
    )
}
