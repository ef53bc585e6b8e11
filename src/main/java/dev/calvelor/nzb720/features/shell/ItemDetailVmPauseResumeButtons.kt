/*
 * Shows pause and resume buttons for a VM, each shown only when its exact capability string is
 * present. The two act differently: Pause only stages ActionType.PAUSE in pendingDirectAction.
 * Resume calls executeItemDetailDirect at once with the scope, dependencies, ref and the saving
 * and message states. Both use detailSaving as their enabled flag.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.integration.OperationalUiDependencies

import kotlinx.coroutines.CoroutineScope

/** Emits pause and resume VM buttons for the capabilities that are available. */
internal class ItemDetailVmPauseResumeButtons(
    private val availableCapabilities: Set<String>,
    private val pendingDirectAction: MutableState<ActionType?>,
    private val detailScope: CoroutineScope,
    private val detailSaving: MutableState<Boolean>,
    private val graph: OperationalUiDependencies,
    private val actualRef: ItemRef,
    private val detailMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Because pendingDirectAction holds a single value, a later staged click replaces PAUSE
        // rather than queueing behind it.
        if (availableCapabilities.contains("unraid.vm.pause")) {
            NzbOutlinedButton(
                onClick = {
                    pendingDirectAction.value = ActionType.PAUSE
                },
                enabled = !detailSaving.value,
            ) {
                Text("Pause VM")
            }
        }
        if (availableCapabilities.contains("unraid.vm.resume")) {
            // Reading detailSaving.value during composition subscribes this composable to it, so
            // the button is enabled again on recomposition once the flag turns back to false.
            NzbOutlinedButton(
                onClick = {
                    executeItemDetailDirect(
                        detailScope,
                        graph,
                        actualRef,
                        detailSaving,
                        detailMessage,
                        ActionType.RESUME,
                    )
                },
                enabled = !detailSaving.value,
            ) {
                Text("Resume VM")
            }
        }
    }
}
