package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent
import dev.calvelor.nzb720.service.indexer.IndexerReleaseAdapter
import dev.calvelor.nzb720.service.indexer.IndexerReleaseException
import dev.calvelor.nzb720.service.indexer.ProwlarrReleaseAdapter
import dev.calvelor.nzb720.service.indexer.ReleaseDispatchException
import kotlin.coroutines.cancellation.CancellationException

/** The message a failed send shows: the service's own safe text, else [fallback]. */
private fun Throwable.sendMessage(fallback: String): String = when (this) {
    is ReleaseDispatchException -> failure.safeMessage
    is IndexerReleaseException, is IllegalArgumentException -> message ?: fallback
    else -> fallback
}

/**
 * Sends the NZB to the chosen Usenet downloader; a send ends the route's sending state whatever
 * its outcome.
 */
internal suspend fun runSendDirect(
    graph: AppGraph,
    serviceId: ServiceId,
    event: IndexerUiEvent.SendDirect,
    onDispatched: (ServiceId, List<String>) -> Unit,
    state: MutableState<IndexerSearchUiState>,
) {
    val result = graph.registry.releaseDispatchCoordinator(serviceId)
        ?.send(event.release, event.targetServiceId, event.options)
        ?: Result.failure(IllegalStateException())
    reportSend(state, result.map { it.targetServiceId to it.queueIds }, "The NZB could not be sent.", onDispatched)
}

/** Sends the torrent to the chosen client; the client's id for the new item, when it gives one, is reported. */
internal suspend fun runSendTorrent(
    graph: AppGraph,
    serviceId: ServiceId,
    event: IndexerUiEvent.SendTorrent,
    onDispatched: (ServiceId, List<String>) -> Unit,
    state: MutableState<IndexerSearchUiState>,
) {
    val result = graph.registry.torrentReleaseDispatchCoordinator(serviceId)
        ?.send(event.release, event.targetServiceId, event.category)
        ?: Result.failure(IllegalStateException())
    reportSend(state, result.map { event.targetServiceId to listOfNotNull(it) }, "The torrent could not be sent.", onDispatched)
}

/** Ends the sending state with the outcome; a sent release goes upward with its downloader and queue ids. */
private fun reportSend(
    state: MutableState<IndexerSearchUiState>,
    result: Result<Pair<ServiceId, List<String>>>,
    fallback: String,
    onDispatched: (ServiceId, List<String>) -> Unit,
) {
    result.onSuccess { (target, queueIds) ->
        state.value = state.value.copy(isSending = false, sendMessage = "Sent to ${target.value}.")
        onDispatched(target, queueIds)
    }.onFailure {
        state.value = state.value.copy(isSending = false, sendMessage = it.sendMessage(fallback))
    }
}

/** Hands the release back to Prowlarr, which sends it to its own download client. */
internal suspend fun runSendViaProwlarr(
    adapter: IndexerReleaseAdapter,
    event: IndexerUiEvent.SendViaProwlarr,
    state: MutableState<IndexerSearchUiState>,
) {
    val message = try {
        val prowlarr = adapter as? ProwlarrReleaseAdapter
            ?: throw IndexerReleaseException("Only a Prowlarr service sends releases through Prowlarr")
        prowlarr.sendViaProwlarr(event.release.cacheKey)
        "Sent through Prowlarr."
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        failure.sendMessage("Prowlarr could not send the release.")
    }
    state.value = state.value.copy(isSending = false, sendMessage = message)
}
