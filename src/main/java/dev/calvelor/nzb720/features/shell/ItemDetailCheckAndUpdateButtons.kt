/*
 * Renders up to two outlined buttons on a docker item's detail view, each shown only when its
 * exact capability string is in availableCapabilities. Check for updates runs at once through
 * executeItemDetailDirect, which gets the shared scope, dependencies, item ref and the saving and
 * message states. Update only writes ActionType.UPDATE into pendingDirectAction for other code to
 * act on. Both buttons read detailSaving, so they share one busy flag and grey out together.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.integration.OperationalUiDependencies

import kotlinx.coroutines.CoroutineScope

/** Emits check-for-updates and update buttons for the docker capabilities that are available. */
internal class ItemDetailCheckAndUpdateButtons(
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
        // Set.contains is an exact, case-sensitive match, so an empty set emits neither button and
        // leaves this composable blank.
        if (availableCapabilities.contains("unraid.docker.check-updates")) {
            // Both buttons pass DOMAIN_OPERATION and their own route key to
            // routeRefreshClassification.
            NzbOutlinedButton(
                onClick = {
                    executeItemDetailDirect(
                        detailScope,
                        graph,
                        actualRef,
                        detailSaving,
                        detailMessage,
                        ActionType.CHECK_UPDATES,
                    )
                },
                modifier = Modifier.routeRefreshClassification(
                    RouteRefreshClassification.DOMAIN_OPERATION,
                    "unraid-check-updates",
                ),
                enabled = !detailSaving.value,
            ) {
                // The test tag sits on the Text label rather than the button, so UI tests find the
                // label node by action:CHECK_UPDATES.
                Text("Check for updates", modifier = Modifier.testTag("action:CHECK_UPDATES"))
            }
        }
        if (availableCapabilities.contains("unraid.docker.update")) {
            NzbOutlinedButton(
                onClick = {
                    // Updating needs confirmation, so it is only staged here.
                    pendingDirectAction.value = ActionType.UPDATE
                },
                modifier = Modifier.routeRefreshClassification(
                    RouteRefreshClassification.DOMAIN_OPERATION,
                    "unraid-update-container",
                ),
                enabled = !detailSaving.value,
            ) {
                Text("Update", modifier = Modifier.testTag("action:UPDATE"))
            }
        }
    }
}
