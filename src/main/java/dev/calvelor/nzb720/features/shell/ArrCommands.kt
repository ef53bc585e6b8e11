/*
 * Turns *arr UI commands into service actions and reports their outcome. submitArr parks
 * destructive commands in the pending state and hands all others to runArr. runArr sets the
 * in-flight flag, executes through the repositories in the given scope, then writes safeUiMessage
 * of the result into the message state. The AppShell extensions pass the shell's own state, and
 * executeArr calls runArr directly, so it skips the destructive check.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.features.library.ArrUiCommand
import dev.calvelor.nzb720.features.library.toServiceAction
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The text a screen shows for an action's result: a fixed line for success, else the failure's
 * own safe message, so no raw server text reaches the screen.
 */
internal fun safeUiMessage(result: ActionResult): String = when (result.outcome) {
    ActionOutcome.ACCEPTED -> "The service accepted the action."
    ActionOutcome.COMPLETED -> "The action completed."
    // A failure without a safe message still yields a fixed line, never blank or server text.
    ActionOutcome.REJECTED, ActionOutcome.FAILED, ActionOutcome.UNKNOWN ->
        result.failure?.safeMessage ?: "The action could not be completed."
}

/**
 * A destructive command waits in [pendingArrUiCommand] for the confirmation dialog; any other runs
 * at once.
 */
internal fun submitArr(
    pendingArrUiCommand: MutableState<ArrUiCommand?>,
    scope: CoroutineScope,
    actionInFlight: MutableState<Boolean>,
    graph: OperationalUiDependencies,
    actionMessage: MutableState<String?>,
    command: ArrUiCommand,
) {
    // A destructive command is parked as it is. Nothing here runs it, so it waits until other code
    // acts on pendingArrUiCommand.
    if (command.toServiceAction().destructive) {
        pendingArrUiCommand.value = command
    } else {
        runArr(scope, actionInFlight, graph, actionMessage, command)
    }
}

/** The command callback for screens that hand every command to [submitArr]. */
internal fun arrUiCommandHandler(
    pendingArrUiCommand: MutableState<ArrUiCommand?>,
    scope: CoroutineScope,
    actionInFlight: MutableState<Boolean>,
    graph: OperationalUiDependencies,
    actionMessage: MutableState<String?>,
): (ArrUiCommand) -> Unit = SubmitArrReference(pendingArrUiCommand, scope, actionInFlight, graph, actionMessage)

/**
 * Sends [command] to its service through the repositories (which record it as a local action and
 * reconcile the cache), with a fresh action id each time.
 */
internal fun runArr(
    scope: CoroutineScope,
    actionInFlight: MutableState<Boolean>,
    graph: OperationalUiDependencies,
    actionMessage: MutableState<String?>,
    command: ArrUiCommand,
    onResult: (ActionResult) -> Unit = {},
) {
    // The flag is set synchronously, before launch, so it is already true when this call returns.
    actionInFlight.value = true
    scope.launch {
        val result = try {
            // Each call gets a new random action id, so running the same command twice yields two
            // distinct actions.
            graph.repositories.execute(command.serviceId, command.toServiceAction(), ActionId(UUID.randomUUID().toString()))
        } finally {
            // The flag is cleared even if execute throws. In that case no message is written and
            // onResult is not called.
            actionInFlight.value = false
        }
        // The message is written after the flag clears, and the caller's onResult then receives
        // the full result.
        actionMessage.value = safeUiMessage(result)
        onResult(result)
    }
}

internal fun AppShell.submitArr(command: ArrUiCommand) =
    submitArr(pendingArrUiCommand, scope, actionInFlight, graph, actionMessage, command)

internal fun AppShell.executeArr(command: ArrUiCommand, onResult: (ActionResult) -> Unit) =
    runArr(scope, actionInFlight, graph, actionMessage, command, onResult)
