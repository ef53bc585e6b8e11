package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.NzbAlertDialog
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.features.explore.ExploreLoadState
import dev.calvelor.nzb720.features.explore.ExploreRefreshState
import dev.calvelor.nzb720.features.explore.ExploreScreen
import dev.calvelor.nzb720.features.explore.ExploreSection
import dev.calvelor.nzb720.features.explore.ExploreUiState
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual
import dev.calvelor.nzb720.service.discovery.ArrAddPreparation
import dev.calvelor.nzb720.service.discovery.TmdbDetailBundle
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import kotlinx.coroutines.launch

// Explore route: wires the explore screen's state, the Trakt watching refresh, the detail and add
// dialogs and the route chrome.
@Composable
fun IntegratedExploreRoute(
    graph: AppGraph,
    onOpenItem: (ItemRef) -> Unit,
    modifier: Modifier = Modifier,
    routeChromeController: RouteChromeController? = null,
    routeOwnerToken: String? = null,
) {
    // The State object itself is kept so that refresh callbacks read the service list current when
    // they run, not the list from this composition.
    val servicesState = graph.configurationStore.services.collectAsState()
    val services by servicesState
    val entities by graph.repositories.observeAllEntities().collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // The holder rather than the delegated value is passed to the refresh and event helpers, so
    // they update the same state this route renders.
    val uiStateHolder = remember { mutableStateOf(ExploreUiState()) }
    var uiState by uiStateHolder
    val pendingAddState = remember { mutableStateOf<TmdbMedia?>(null) }
    var pendingAdd by pendingAddState
    val pendingDetailState = remember { mutableStateOf<TmdbMedia?>(null) }
    var pendingDetail by pendingDetailState
    val detailBundleState = remember { mutableStateOf<TmdbDetailBundle?>(null) }
    val detailBundle by detailBundleState
    val detailMessageState = remember { mutableStateOf<String?>(null) }
    val detailMessage by detailMessageState
    val selectedTargetState = remember { mutableStateOf<ServiceId?>(null) }
    var selectedTarget by selectedTargetState
    val preparationState = remember { mutableStateOf<ArrAddPreparation?>(null) }
    var preparation by preparationState
    val addErrorState = remember { mutableStateOf<String?>(null) }
    var addError by addErrorState
    // Only Trakt services that have an adapter and a username of 1 to 80 letters, digits, '.', '_'
    // or '-' count. A null username fails the `== true` check and is excluded.
    val watchingProfiles = services.mapNotNull { service ->
        val adapter = graph.registry.traktAdapter(service.serviceId)
        if (
            adapter != null &&
            service.kind == ServiceKind.TRAKT &&
            adapter.username?.matches(Regex("[A-Za-z0-9._-]{1,80}")) == true
        ) {
            service.presentationName()
        } else {
            null
        }
    }
    // Chrome is registered only when both a controller and an owner token are supplied. Otherwise
    // the route shows no title or refresh in the shell.
    if (routeChromeController != null && routeOwnerToken != null) {
        val refreshAvailable = watchingProfiles.isNotEmpty()
        // For example, two matching profiles give "Trakt Watching Now for 2 profiles".
        val subject = when (watchingProfiles.size) {
            0 -> "Trakt Watching Now"
            1 -> "Trakt Watching Now for ${watchingProfiles.single()}"
            else -> "Trakt Watching Now for ${watchingProfiles.size} profiles"
        }
        val phase = when (uiState.watchingRefreshState) {
            ExploreRefreshState.IDLE -> RouteRefreshPhase.IDLE
            ExploreRefreshState.RUNNING -> RouteRefreshPhase.RUNNING
            ExploreRefreshState.PARTIAL -> RouteRefreshPhase.PARTIAL
            ExploreRefreshState.ERROR -> RouteRefreshPhase.ERROR
        }
        // The refresh control appears only on the Watching Now section with at least one profile.
        // A null visual leaves the chrome without a refresh.
        val refreshVisual = if (uiState.section == ExploreSection.WATCHING_NOW && refreshAvailable) {
            RouteRefreshVisual(
                key = "explore:watching-now",
                scopeLabel = subject,
                phase = phase,
                enabled = uiState.watchingRefreshState != ExploreRefreshState.RUNNING,
                stateDescription = "Watching Now refresh in progress"
                    .takeIf { uiState.watchingRefreshState == ExploreRefreshState.RUNNING },
            )
        } else {
            null
        }
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = routeOwnerToken,
            visual = RouteChromeVisual(title = "Explore", refresh = refreshVisual),
            onRefresh = { refreshWatching(scope, uiStateHolder, servicesState, graph) },
        )
    }
    // The section is written first, so the later checks run after the switch. Discovery loads only
    // while it is still IDLE, which happens once. Watching Now refreshes on every switch to it.
    ExploreScreen(
        state = uiState,
        onSectionChange = { section ->
            uiState = uiState.copy(section = section)
            if (section == ExploreSection.DISCOVER && uiState.discoveryState == ExploreLoadState.IDLE) {
                refreshDiscovery(scope, servicesState, graph, uiStateHolder)
            }
            if (section == ExploreSection.WATCHING_NOW) {
                refreshWatching(scope, uiStateHolder, servicesState, graph)
            }
        },
        onEvent = { event ->
            handleExploreEvent(
                scope = scope,
                onOpenItem = onOpenItem,
                services = servicesState,
                graph = graph,
                state = uiStateHolder,
                pendingDetail = pendingDetailState,
                detailBundle = detailBundleState,
                detailMessage = detailMessageState,
                pendingAdd = pendingAddState,
                selectedTarget = selectedTargetState,
                preparation = preparationState,
                addError = addErrorState,
                event = event,
            )
        },
        modifier = modifier,
        requestsContent = {
            ServiceParityHubScreen(
                graph = graph,
                entities = entities,
                services = services,
                onOpenItem = onOpenItem,
                initialSection = ServiceHubSection.REQUESTS,
                showSectionTabs = false,
            )
        },
        playbackContent = {
            ServiceParityHubScreen(
                graph = graph,
                entities = entities,
                services = services,
                onOpenItem = onOpenItem,
                initialSection = ServiceHubSection.PLAYBACK,
                showSectionTabs = false,
            )
        },
    )
    // This is a local copy because a delegated var cannot be smart-cast. The lambdas below keep
    // this value even after pendingDetail is cleared.
    val detail = pendingDetail
    if (detail != null) {
        NzbAlertDialog(
            onDismissRequest = { pendingDetail = null },
            title = { Text(detail.title) },
            text = {
                val bundle = detailBundle
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Source: TMDB", style = MaterialTheme.typography.labelSmall)
                    detailMessage?.let { Text(it) }
                    // The bundle is null until the details load. Until then only the source line
                    // and any message show, and Add stays disabled.
                    if (bundle != null) {
                        bundle.media.overview?.let { Text(it) }
                        Text("Credits", fontWeight = FontWeight.SemiBold)
                        // Cast and videos are each capped at 20 rows to keep the dialog bounded.
                        bundle.credits.cast.take(20).forEach { credit ->
                            Text(listOfNotNull(credit.name, credit.characterOrJob).joinToString(" · "))
                        }
                        if (bundle.videos.isNotEmpty()) {
                            Text("Videos", fontWeight = FontWeight.SemiBold)
                            bundle.videos.take(20).forEach { video ->
                                Text(listOfNotNull(video.name, video.type, video.site).joinToString(" · "))
                            }
                        }
                        bundle.providers?.let { providers ->
                            Text("Watch providers", fontWeight = FontWeight.SemiBold)
                            (providers.flatrate + providers.rent + providers.buy).distinctBy { it.id }.forEach {
                                Text(it.name)
                            }
                        }
                    }
                }
            },
            dismissButton = { NzbTextButton(onClick = { pendingDetail = null }) { Text("Close") } },
            confirmButton = {
                NzbTextButton(
                    onClick = {
                        pendingDetail = null
                        pendingAdd = detail
                    },
                    enabled = detailBundle != null,
                ) { Text("Add") }
            },
        )
    }
    val pending = pendingAdd
    if (pending != null) {
        // Movies can only go to Radarr services and TV only to Sonarr. Any other media type gets
        // no candidates.
        val candidates = services.filter {
            (pending.mediaType == TmdbMediaType.MOVIE && it.kind == ServiceKind.RADARR) ||
                (pending.mediaType == TmdbMediaType.TV && it.kind == ServiceKind.SONARR)
        }
        // While no preparation exists the target picker is shown. A successful prepareAdd swaps it
        // for the add dialog on the next composition.
        if (preparation == null) {
            NzbAlertDialog(
                onDismissRequest = { pendingAdd = null },
                title = { Text("Choose a target") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(pending.title)
                        candidates.forEach { service ->
                            NzbOutlinedButton(
                                onClick = {
                                    selectedTarget = service.serviceId
                                    scope.launch {
                                        // On failure the error is shown and preparation stays
                                        // null, so the picker remains open for another choice.
                                        preparation = runCatching {
                                            graph.registry.requireArrDiscoveryAdapter(selectedTarget!!).prepareAdd(pending)
                                        }.getOrElse {
                                            addError = "Could not prepare target options."
                                            null
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(service.presentationName()) }
                        }
                        if (candidates.isEmpty()) Text("Configure a compatible Radarr or Sonarr target first.")
                        addError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                },
                confirmButton = { NzbTextButton(onClick = { pendingAdd = null }) { Text("Cancel") } },
            )
        } else {
            // requireNotNull is needed because the delegated var cannot be smart-cast. This branch
            // is reached only when preparation is non-null.
            requireNotNull(preparation).let { readyPreparation ->
                ArrDiscoveryAddDialog(
                    media = pending,
                    target = selectedTarget,
                    preparation = readyPreparation,
                    graph = graph,
                    onAdd = { ref -> openItemFromDialog(onOpenItem, pendingAddState, ref) },
                    onDismiss = { pendingAdd = null },
                )
            }
        }
    }
}
