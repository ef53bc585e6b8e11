/*
 * Runs a download mutation against one client, sending one action per target with a fresh ActionId
 * each, and writes the combined result into UI state. Thrown exceptions and outcomes other than
 * ACCEPTED or COMPLETED both count as failures. On failure the error names how many items failed.
 * On success an undo is offered unless this run is itself an undo.
 */
package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import kotlinx.coroutines.flow.update
import java.util.UUID

private suspend fun DownloadsViewModel.executeMutationBody(
    mutation: DownloadMutation,
    client: DownloadClientSnapshot,
    isUndo: Boolean
) {
    // With no targets, one action is still sent, with a null ref.
    val refs = mutation.targets.ifEmpty { listOf(null) }
    val results = refs.map { ref ->
        runCatching {
            actionRepository.execute(
                client.client.serviceId,
                mutation.toServiceAction(ref),
                ActionId(UUID.randomUUID().toString())
            )
        }
    }
    val failures = results.filter { result ->
        result.isFailure || result.getOrNull()?.outcome !in setOf(
            ActionOutcome.ACCEPTED,
            ActionOutcome.COMPLETED
        )
    }
    // Only the first failure's message is shown, and only when that call returned a result.
    val safeFailure = failures.firstOrNull()?.getOrNull()?.failure?.safeMessage
    mutableUiState.update { current ->
        if (failures.isNotEmpty()) {
            current.copy(
                isBusy = false,
                errorMessage = "${mutation.operation.label} failed for ${failures.size} item(s): " +
                    (safeFailure ?: "The client request could not be completed.")
            )
        } else {
            current.copy(
                isBusy = false,
                undo = if (isUndo) null else undoFor(mutation),
                errorMessage = null,
                statusMessage = "${mutation.operation.label} sent to ${client.client.label}."
            )
        }
    }
}
