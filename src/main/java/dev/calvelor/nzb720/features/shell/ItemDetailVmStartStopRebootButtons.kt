/*
 * Shows start, stop and reboot buttons for a VM, each shown only when its exact capability string
 * is present. Start is the only one drawn as NzbPrimaryButton and the only one that runs at once,
 * through executeItemDetailDirect with the scope, dependencies, item ref and the saving and
 * message states. Stop and Reboot write STOP or RESTART into pendingDirectAction and run nothing
 * here. All three buttons are disabled while detailSaving is true.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbPrimaryButton
import dev.calvelor.nzb720.integration.OperationalUiDependencies

import kotlinx.coroutines.CoroutineScope

/** Emits start, stop, and reboot VM power action buttons. */
internal class ItemDetailVmStartStopRebootButtons(
    private val availableCapabilities: Set<String>,
    private val detailScope: CoroutineScope,
    private val detailSaving: MutableState<Boolean>,
    private val graph: OperationalUiDependencies,
    private val actualRef: ItemRef,
    private val detailMessage: MutableState<String?>,
    private val pendingDirectAction: MutableState<ActionType?>,
) {
    @Composable
    operator fun invoke() {
        // A missing capability skips the button entirely instead of showing it disabled, so an
        // empty set renders nothing.
        if (availableCapabilities.contains("unraid.vm.start")) {
            NzbPrimaryButton(
                onClick = {
                    executeItemDetailDirect(
                        detailScope,
                        graph,
                        actualRef,
                        detailSaving,
                        detailMessage,
                        ActionType.START,
                    )
                },
                enabled = !detailSaving.value,
            ) {
                Text("Start VM")
            }
        }
        if (availableCapabilities.contains("unraid.vm.stop")) {
            NzbOutlinedButton(
                onClick = {
                    pendingDirectAction.value = ActionType.STOP
                },
                enabled = !detailSaving.value,
            ) {
                Text("Stop VM")
            }
        }
        // The label reads Reboot but the staged value is ActionType.RESTART, so code acting on
        // pendingDirectAction sees RESTART.
        if (availableCapabilities.contains("unraid.vm.reboot")) {
            NzbOutlinedButton(
                onClick = {
                    pendingDirectAction.value = ActionType.RESTART
                },
                enabled = !detailSaving.value,
            ) {
                Text("Reboot VM")
            }
        }
    }
}
