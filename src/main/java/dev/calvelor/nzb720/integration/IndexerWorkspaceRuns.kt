/*
 * Runs the indexer workspace's work for one service: a search, a details lookup and the three ways
 * of sending a release. Each function writes its outcome into the shared IndexerSearchUiState
 * holder, which the screen reads. The send functions only route their event to the AppGraph
 * dispatchers or to sendViaProwlarrNative. Coroutine cancellation is always rethrown, and any
 * other failure becomes state the screen shows.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent
import dev.calvelor.nzb720.service.indexer.IndexerReleaseAdapter
import dev.calvelor.nzb720.service.indexer.IndexerRequestFailure
import dev.calvelor.nzb720.service.indexer.ReleaseSearchRequest
import kotlin.coroutines.cancellation.CancellationException

/**
 * Searches the workspace's indexer and, with the releases, the downloaders online now, so the send
 * sheets offer only targets that can take a release at this moment.
 */
internal suspend fun runSearch(
    state: MutableState<IndexerSearchUiState>,
    adapter: IndexerReleaseAdapter,
    event: IndexerUiEvent.Search,
    graph: AppGraph,
    serviceId: ServiceId,
) {
    // Loading starts with the new query and clears the last error. The earlier releases stay in
    // place until this search ends.
    state.value = state.value.copy(query = event.query, state = IndexerLoadState.LOADING, error = null)
    try {
        // A blank query fails ReleaseSearchRequest's own check and ends as an error card below.
        val releases = adapter.searchReleases(ReleaseSearchRequest(event.query))
        // Only this branch writes the target lists, so a failed search keeps whatever targets the
        // previous search found.
        state.value = state.value.copy(
            releases = releases,
            targets = graph.registry.onlineUsenetTargets(),
            torrentTargets = graph.registry.onlineTorrentTargets(),
            state = IndexerLoadState.READY,
        )
    } catch (cancelled: CancellationException) {
        // Rethrown so that a cancelled search ends its coroutine instead of showing up as an error
        // card.
        throw cancelled
    } catch (failure: IndexerRequestFailure) {
        // Offline, connection, DNS and timeout failures show the offline state, and every other
        // kind shows the error state. Both carry the failure's safe message.
        val unreachable = failure.failure.kind in setOf(FailureKind.OFFLINE, FailureKind.CONNECTION, FailureKind.DNS, FailureKind.TIMEOUT)
        state.value = state.value.copy(
            releases = emptyList(),
            state = if (unreachable) IndexerLoadState.OFFLINE else IndexerLoadState.ERROR,
            error = failure.failure.safeMessage,
        )
    } catch (failure: Exception) {
        // Any other exception clears the releases. When it has no message, the card names the
        // service: a service id "indexer" gives "indexer did not answer this search."
        state.value = state.value.copy(
            releases = emptyList(),
            state = IndexerLoadState.ERROR,
            error = failure.message ?: "${serviceId.value} did not answer this search.",
        )
    }
}

/** Loads the release's source detail text into the details dialog. */
internal suspend fun runInspectDetails(
    adapter: IndexerReleaseAdapter,
    event: IndexerUiEvent.InspectDetails,
    state: MutableState<IndexerSearchUiState>,
) {
    val detail = try {
        adapter.inspectRelease(event.release)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // A failed lookup does not set an error state. Its message, or the fallback text, is shown
        // as the detail text itself.
        failure.message ?: "The source details could not be loaded."
    }
    // This is the only write, so the dialog receives either the detail or the failure text, never
    // both.
    state.value = state.value.copy(detailMessage = detail)
}

/** Sends an NZB to the chosen Usenet downloader (SendDirectDispatch). */
internal suspend fun runSendDirect(
    graph: AppGraph,
    serviceId: ServiceId,
    event: IndexerUiEvent.SendDirect,
    onDispatched: (ServiceId, List<String>) -> Unit,
    state: MutableState<IndexerSearchUiState>,
) = graph.sendDirectDispatch(serviceId, event, onDispatched, state)

/** Sends a torrent to the chosen torrent client (SendTorrentDispatch). */
internal suspend fun runSendTorrent(
    graph: AppGraph,
    serviceId: ServiceId,
    event: IndexerUiEvent.SendTorrent,
    onDispatched: (ServiceId, List<String>) -> Unit,
    state: MutableState<IndexerSearchUiState>,
) = graph.sendTorrentDispatch(serviceId, event, onDispatched, state)

/** Asks Prowlarr to grab the release itself (SendViaProwlarrNative). */
internal suspend fun runSendViaProwlarr(
    adapter: IndexerReleaseAdapter,
    event: IndexerUiEvent.SendViaProwlarr,
    state: MutableState<IndexerSearchUiState>,
) = sendViaProwlarrNative(adapter, event, state)
