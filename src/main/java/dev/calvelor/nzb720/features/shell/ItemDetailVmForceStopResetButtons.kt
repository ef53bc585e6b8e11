/*
 * Shows force-stop and reset buttons for a VM, each only when its exact capability string is
 * present. Neither button runs anything itself: a click only stores FORCE_STOP or RESET in
 * pendingDirectAction. Both buttons are disabled while detailSaving is true.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton

/** Emits force-stop and reset VM buttons for the capabilities that are available. */
internal class ItemDetailVmForceStopResetButtons(
    private val availableCapabilities: Set<String>,
    private val pendingDirectAction: MutableState<ActionType?>,
    private val detailSaving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The two checks are independent, so either button, both or none can appear, and they keep
        // this order.
        if (availableCapabilities.contains("unraid.vm.force-stop")) {
            NzbOutlinedButton(
                onClick = {
                    pendingDirectAction.value = ActionType.FORCE_STOP
                },
                enabled = !detailSaving.value,
            ) {
                Text("Force stop VM")
            }
        }
        if (availableCapabilities.contains("unraid.vm.reset")) {
            NzbOutlinedButton(
                onClick = {
                    pendingDirectAction.value = ActionType.RESET
                },
                enabled = !detailSaving.value,
            ) {
                Text("Reset VM")
            }
        }
    }
}
