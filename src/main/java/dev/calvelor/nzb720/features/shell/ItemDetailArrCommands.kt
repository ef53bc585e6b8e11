package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.features.library.ArrUiCommand
import dev.calvelor.nzb720.features.library.toServiceAction
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The item detail's way to send an Arr command: the command waits in [pendingArrUiCommand] while it
 * runs, one at a time ([actionInFlight]), and its outcome lands in [actionMessage].
 */
internal fun arrUiCommandHandler(
    pendingArrUiCommand: MutableState<ArrUiCommand?>,
    scope: CoroutineScope,
    actionInFlight: MutableState<Boolean>,
    graph: OperationalUiDependencies,
    actionMessage: MutableState<String>,
): (ArrUiCommand) -> Unit = { command ->
    if (!actionInFlight.value) {
        actionInFlight.value = true
        pendingArrUiCommand.value = command
        scope.launch {
            try {
                val result = graph.repositories.execute(
                    command.serviceId,
                    command.toServiceAction(),
                    ActionId(UUID.randomUUID().toString()),
                )
                actionMessage.value = when (result.outcome) {
                    ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED -> "The service accepted the command."
                    else -> result.failure?.safeMessage ?: "The service did not accept the command."
                }
            } finally {
                pendingArrUiCommand.value = null
                actionInFlight.value = false
            }
        }
    }
}
