package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbAlertDialog
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.features.settings.ConfiguredService
import kotlinx.coroutines.launch

@Composable
private fun SeerrRequestsSurface(
    graph: AppGraph,
    entities: List<EntitySnapshot>,
    services: List<ConfiguredService>,
    onOpenItem: (ItemRef) -> Unit,
) {
    val registered by graph.registry.services.collectAsState()
    val seerrServices = services.filter { it.kind == ServiceKind.SEERR }
    val requests = entities.filter { it.ref.kind == ItemKind.REQUEST }
    val scope = rememberCoroutineScope()
    // Plain remember keeps these values across recompositions but not across activity recreation.
    var selectedServiceId by remember { mutableStateOf<ServiceId?>(null) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<RequestSearchResult>>(emptyList()) }
    var selectedMedia by remember { mutableStateOf<RequestSearchResult?>(null) }
    var seasons by remember { mutableStateOf<List<RequestSeason>>(emptyList()) }
    var selectedSeasons by remember { mutableStateOf(setOf<Int>()) }
    var options by remember { mutableStateOf<RequestOptions?>(null) }
    var selectedServerId by remember { mutableStateOf<Int?>(null) }
    var selectedProfileId by remember { mutableStateOf<Int?>(null) }
    var rootFolder by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf<Pair<ItemRef, ActionType>?>(null) }

    // Keep the selection pointing at one of the configured Seerr services.
    LaunchedEffect(seerrServices.map { it.serviceId }) {
        // The effect is keyed by the list of ids, which is compared by equality, so it reruns only
        // when the set of Seerr services changes, not on every recomposition. With no Seerr
        // services configured, the selection becomes null.
        if (selectedServiceId !in seerrServices.map { it.serviceId }) {
            selectedServiceId = seerrServices.firstOrNull()?.serviceId
        }
    }
    val design = Nzb720Design.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag(AppDensitySemantics.root("explore-requests")),
        contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        // This composable owns all the state; the builder gets each value with its setter and
        // never holds its own copy.
        buildRequestsContent(
            seerrServices, requests, message, scope, graph, selectedServiceId, { selectedServiceId = it }, selectedMedia,
            { selectedMedia = it }, results, { results = it }, registered, query, { query = it }, loading,
            { loading = it }, seasons, { seasons = it }, selectedSeasons,
            { selectedSeasons = it }, options, { options = it }, selectedServerId, { selectedServerId = it },
            selectedProfileId, { selectedProfileId = it }, rootFolder, { rootFolder = it }, services, onOpenItem,
            pending, { pending = it }, this,
        )
    }
    // Confirm clears pending before launching, so the dialog closes at once and a second tap
    // cannot queue the same action twice. Cancel or dismiss drops the action without running it.
    pending?.let { (ref, type) ->
        NzbAlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                NzbTextButton(onClick = {
                    pending = null
                    scope.launch {
                        // The result or error text reaches the screen only through the message
                        // setter. The job belongs to the composition's scope, so it is cancelled
                        // if this surface leaves composition.
                        runRequestAction(graph, ref, type, { message = it })
                    }
                }) { Text("Confirm") }
            },
            dismissButton = {
                NzbTextButton(onClick = { pending = null }) { Text("Cancel") }
            },

            title = { Text("Confirm ${type.name.lowercase()}") },
            text = { Text("This changes request ${ref.remoteId} on the selected Seerr server.") },
        )
    }
}
