/*
 * Adds or removes a watched Trakt movie or episode in a Trakt collection, then reports the outcome
 * through the explore state's error message. The event's profile id selects the Trakt adapter. The
 * item's fields become a keyed action map, which runs under a new action id.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.explore.ExploreUiEvent
import dev.calvelor.nzb720.features.explore.ExploreUiState
import dev.calvelor.nzb720.service.discovery.TraktWatchingKind
import java.util.UUID

internal suspend fun integratedExploreTraktSyncUpdater(
    graph: AppGraph,
    event: ExploreUiEvent,
    state: MutableState<ExploreUiState>,
) {
    val sync = event as ExploreUiEvent.TraktSync
    // If no adapter is registered for this profile, the result is null and the fallback message
    // below is shown.
    val result = graph.registry.traktAdapter(ServiceId(sync.profileId))?.execute(
        ServiceAction(
            if (sync.remove) ActionType.DELETE else ActionType.ADD,
            null,
            buildMap {
                put("trakt.collection", ActionValue.Text(sync.collection))
                put(
                    "trakt.kind",
                    ActionValue.Text(
                        if (sync.watching.kind == TraktWatchingKind.MOVIE) "movie" else "episode",
                    ),
                )
                // Each id is added only when present, so an episode without a Trakt id is sent
                // with no id key at all.
                sync.watching.traktId?.let { put("trakt.id.trakt", ActionValue.Number(it.toLong())) }
                // The TMDB id goes only with movies and is left out for episodes.
                if (sync.watching.kind == TraktWatchingKind.MOVIE) {
                    sync.watching.tmdbId?.let { put("trakt.id.tmdb", ActionValue.Number(it.toLong())) }
                }
            },
        ),
        ActionId(UUID.randomUUID().toString()),
    )
    val current = state.value
    // The copy keeps all other state and only replaces the message, which is set on success as
    // well as on failure.
    state.value =
        current.copy(
            errorMessage = if (result?.outcome in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED)) {
                "Trakt ${sync.collection} updated."
            } else {
                // A null result also lands here, because null is not in the set.
                result?.failure?.safeMessage ?: "The Trakt profile is unavailable."
            },
        )
}
