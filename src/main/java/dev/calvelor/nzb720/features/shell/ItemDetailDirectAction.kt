/*
 * Runs a single item-detail action against the item's service and turns the outcome into a short
 * message for the detail screen. It guards with the saving flag, so only one action runs at a
 * time.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends one action on the detail's item to its service and reports the outcome in [detailMessage].
 * [confirmed] marks an action the user confirmed first (stop, reboot, update…), which the service
 * takes as a destructive one; the buttons that act at once leave it false. While one runs,
 * [detailSaving] keeps every action button disabled and a second press is dropped.
 */
internal fun executeItemDetailDirect(
    detailScope: CoroutineScope,
    graph: OperationalUiDependencies,
    actualRef: ItemRef,
    detailSaving: MutableState<Boolean>,
    detailMessage: MutableState<String?>,
    type: ActionType,
    confirmed: Boolean = false,
) {
    // The check and the set both happen on the calling thread before launch, so a second press
    // before the first finishes returns here.
    if (detailSaving.value) return
    detailSaving.value = true
    detailScope.launch {
        try {
            val result = graph.repositories.execute(
                actualRef.serviceId,
                ServiceAction(type = type, target = actualRef, destructive = confirmed),
                ActionId(UUID.randomUUID().toString()),
            )
            // Builds a readable label from the enum name, e.g. a name like PAUSE_ALL becomes
            // "Pause all".
            val label = type.name.lowercase().replace('_', ' ').replaceFirstChar { it.titlecase() }
            // Accepted and completed outcomes both read as sent. Any other outcome shows the
            // failure's safe message, or a fixed line if there is none.
            detailMessage.value = when (result.outcome) {
                ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED -> "$label sent."
                else -> result.failure?.safeMessage ?: "$label did not complete."
            }
        } finally {
            // Cleared in finally, so the buttons come back even if execute throws. In that case no
            // message is written.
            detailSaving.value = false
        }
    }
}
