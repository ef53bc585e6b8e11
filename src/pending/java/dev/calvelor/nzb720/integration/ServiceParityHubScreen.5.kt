package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbActionGroup
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.service.media.SeerrMediaType

@Composable
private fun ExistingRequestCard(
    register: Int,
    request: EntitySnapshot,
    services: List<ConfiguredService>,
    canMutate: Boolean,
    onOpenItem: (ItemRef) -> Unit,
    onAction: (ActionType) -> Unit,
) {
    // Falls back to the remote id so an untitled request still has a visible heading.
    val title = (request.payload["title"] as? EntityValue.Text)?.value
        ?: "Request ${request.ref.remoteId.value}"
    val mediaType = (request.payload["mediaType"] as? EntityValue.Text)?.value
    // Missing or non-numeric arrId gives null, which hides the links; a fractional number is
    // truncated by toLong.
    val arrRemoteId = (request.payload["arrId"] as? EntityValue.Number)?.value?.toLong()
    // Anything other than the TV wire value, including a missing or non-text mediaType, is treated
    // as a movie and linked to Radarr.
    val arrKind = if (mediaType == SeerrMediaType.TV.wireValue) ServiceKind.SONARR else ServiceKind.RADARR
    NzbCard(onClick = { onOpenItem(request.ref) }, modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(Nzb720Design.current.cardPadding),
        ) {
            NzbRegisterHeading(register, title)
            Text(request.coarseState, color = MaterialTheme.colorScheme.secondary)
            // Offer a link to the matching Sonarr/Radarr item when the request carries an arr id.
            if (arrRemoteId != null) {
                // Renders one button per configured service of that kind, so several Sonarr
                // instances each get a link, and none appear when none is configured.
                services.filter { it.kind == arrKind }.forEach { service ->
                    NzbTextButton(
                        onClick = {
                            onOpenItem(
                                ItemRef(
                                    service.serviceId,
                                    if (arrKind == ServiceKind.SONARR) ItemKind.SERIES else ItemKind.MOVIE,
                                    RemoteId(arrRemoteId.toString()),
                                ),
                            )
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text(service.label)
                    }
                }
            }
            // Approve and Decline are hidden entirely, not disabled, when mutation is not allowed.
            if (canMutate) {
                NzbActionGroup {
                    NzbTextButton(onClick = { onAction(ActionType.APPROVE_REQUEST) }) { Text("Approve") }
                    NzbTextButton(onClick = { onAction(ActionType.DECLINE_REQUEST) }) { Text("Decline") }
                }
            }
        }
    }
}
