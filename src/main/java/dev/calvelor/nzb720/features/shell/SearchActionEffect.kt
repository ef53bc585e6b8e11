/*
 * Runs a search result action through the repositories and reports the outcome as a UI message.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.features.search.SearchActionRequest
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.integration.OperationalUiDependencies

import java.util.UUID

internal suspend fun SearchActionEffect(
    graph: OperationalUiDependencies,
    item: ItemRef,
    request: SearchActionRequest,
    actionMessage: MutableState<String?>,
) {
    val result = graph.repositories.execute(
        item.serviceId,
        ServiceAction(type = request.action, target = item),
        ActionId(UUID.randomUUID().toString()),
    )
    // Replaces any earlier message.
    actionMessage.value = safeUiMessage(result)
}
