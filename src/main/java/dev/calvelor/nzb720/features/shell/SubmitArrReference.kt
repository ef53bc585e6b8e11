/*
 * Wraps submitArr as a plain command callback, capturing the pending command, action flags,
 * message state, scope and dependencies so callers pass only the command.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.features.library.ArrUiCommand
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import kotlinx.coroutines.CoroutineScope

internal class SubmitArrReference(
    private val pendingArrUiCommand: MutableState<ArrUiCommand?>,
    private val scope: CoroutineScope,
    private val actionInFlight: MutableState<Boolean>,
    private val graph: OperationalUiDependencies,
    private val actionMessage: MutableState<String?>,
) : (ArrUiCommand) -> Unit {
    /**
     * The state holders are passed rather than their values, so submitArr sees the current state.
     */
    override fun invoke(command: ArrUiCommand) = submitArr(pendingArrUiCommand, scope, actionInFlight, graph, actionMessage, command)
}
