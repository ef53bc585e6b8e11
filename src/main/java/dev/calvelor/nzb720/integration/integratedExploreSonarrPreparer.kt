/*
 * Prepares an add-to-Sonarr request for a Sonarr explore action and publishes it to Compose state
 * only if that target is still selected.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.MutableState
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.service.discovery.ArrAddPreparation

internal suspend fun integratedExploreSonarrPreparer(
    graph: AppGraph,
    action: WatchingNowAction,
    selectedTarget: MutableState<ServiceId?>,
    preparation: MutableState<ArrAddPreparation?>,
) {
    // Any other action type fails this cast; no gateway for the target gives null, which still
    // gets published.
    val prepared = graph.registry.arrDiscoveryGateway((action as WatchingNowAction.AddToSonarr).targetServiceId)
        ?.prepareSonarrSeries(action.tvdbId)
    // Drop the result if another target was selected while preparing.
    if (selectedTarget.value == action.targetServiceId) {
        preparation.value = prepared
    }
}
