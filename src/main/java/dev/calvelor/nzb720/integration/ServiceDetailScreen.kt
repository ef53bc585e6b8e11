/*
 * Shows one saved service and wires its actions to the graph: status card, connection test,
 * polling toggle, Wake-on-LAN, endpoint trust repair, workspace links, Prowlarr indexer
 * management, the rows it holds, and deletion. The service comes from the configuration store and
 * its live state from the registry, so the screen redraws when either changes. Actions launch on
 * one remembered scope and report through a shared message, and the header refresh is registered
 * with the route chrome controller under entryId. Deletion removes the configuration first and the
 * endpoint trust records after it; only then does it set a flag whose effect calls onBack.
 */
package dev.calvelor.nzb720.integration

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConnectionTestResult
import dev.calvelor.nzb720.features.settings.SettingsCard
import dev.calvelor.nzb720.features.settings.ToggleRow
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerSchema
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerStats
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * One saved service: its status, a re-test, background polling, Wake-on-LAN, the trust of its
 * endpoints, its workspaces, what it holds, and deleting it. Enrolling for polling copies its
 * secrets for unattended use, so it waits for [requestUnlock]; deleting asks first. Outside the
 * shell's route (the design-theme test host) the navigation callbacks do nothing, no unlock is
 * granted, and the header chrome goes to a controller of its own.
 */
@Composable
internal fun ServiceDetailScreen(
    graph: AppGraph,
    serviceId: ServiceId,
    onBack: () -> Unit,
    onItem: (ItemRef) -> Unit = {},
    onSearch: () -> Unit = {},
    onIndexer: (ServiceId) -> Unit = {},
    onLegacyTv: (ServiceId) -> Unit = {},
    requestUnlock: (() -> Unit) -> Unit = {},
    routeChromeController: RouteChromeController = remember { RouteChromeController() },
    entryId: String = serviceId.value,
    modifier: Modifier = Modifier,
) {
    val design = Nzb720Design.current
    val scope = rememberCoroutineScope()
    val services = graph.configurationStore.services.collectAsState()
    // Null when the registry has no entry for this service. The status line then reads "Not
    // registered".
    val registered = graph.registry.services.collectAsState().value[serviceId]
    // Null once the service is gone from the configuration store, for example after a deletion.
    // Only a Back button is left below in that case.
    val service = services.value.firstOrNull { it.serviceId == serviceId }
    val deleted = remember { mutableStateOf(false) }
    // Navigation runs from this effect after composition, not from the delete coroutine, and only
    // once the flag becomes true.
    LaunchedEffect(deleted.value) { if (deleted.value) onBack() }
    val message = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<ConnectionTestResult?>(null) }
    // The result is ignored. The launcher is handed to applyPollingOperation when polling is
    // turned on.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // A service with no reviewed presentation projector (Tautulli's sessions, Tracearr's activity) has no rows in the
    // presentation store; its rows are listed from the encrypted cache.
    val entities = remember(serviceId) {
        // Remembered per service, so the combined flow is not rebuilt on every recomposition.
        // Presentation rows take precedence, and this service's cached entities are listed only
        // when there are none.
        graph.repositories.observe(setOf(serviceId), SyncScope.Full).combine(graph.repositories.observeAllEntities()) { shown, cached ->
            shown.ifEmpty { cached.filter { it.ref.serviceId == serviceId } }
        }
    }.collectAsState(emptyList()).value
    val refreshing = remember { mutableStateOf(false) }
    // The refreshing flag drives the phase, the negated flag, and a status text that exists only
    // while a refresh runs.
    val refresh = RouteRefreshVisual(
        "service-detail",
        "service",
        if (refreshing.value) RouteRefreshPhase.RUNNING else RouteRefreshPhase.IDLE,
        !refreshing.value,
        "The service is refreshing".takeIf { refreshing.value },
    )
    // The header refresh reads the service's detail facets, so a kind with only a probe fetches what it holds too.
    RouteChromeRegistration(routeChromeController, entryId, RouteChromeVisual(titleOverride = service?.presentationName(), refresh = refresh)) {
        // Set before the launch, so the chrome shows the running phase at once.
        refreshing.value = true
        scope.launch {
            // A failed refresh is swallowed, so the flag below is reset after a failure too.
            runCatching { graph.repositories.refreshConfiguredService(serviceId) }
            refreshing.value = false
        }
    }
    if (service == null) {
        NzbTextButton(onClick = onBack) { Text("Back") }
        return
    }
    // The registry holds Prowlarr's release adapter; its indexer management is a ProwlarrAdapter of its own.
    val prowlarrAdapter = remember(registered) { graph.registry.prowlarrManagementAdapter(serviceId) }
    // The card's state is held by the screen rather than inside the lazy item. Scrolling the card
    // out of view therefore keeps the loaded schemas and typed fields.
    val prowlarrSchemas = remember { mutableStateOf(emptyList<ProwlarrIndexerSchema>()) }
    val prowlarrStats = remember { mutableStateOf(emptyList<ProwlarrIndexerStats>()) }
    val selectedSchemaName = remember { mutableStateOf("") }
    val prowlarrProtocol = remember { mutableStateOf("") }
    val prowlarrFields = remember { mutableStateOf(emptyMap<String, String>()) }
    val prowlarrIndexerId = remember { mutableStateOf("") }
    val prowlarrMessage = remember { mutableStateOf("") }
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("service-detail"),
        contentPadding = PaddingValues(horizontal = design.pageHorizontalPadding, vertical = design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
    ) {
        item {
            SettingsCard(service.presentationName(), modifier = Modifier.testTag("service-detail-status")) {
                // The primary endpoint's origin joined directly with its base path.
                Text("${service.endpoint.origin}${service.endpoint.basePath}")
                // The state name is lowercased with a capital first letter. It is joined with the
                // version and any safe message by " · ", and null parts are skipped.
                Text(
                    listOfNotNull(
                        registered?.state?.name?.lowercase()?.replaceFirstChar { it.titlecase() } ?: "Not registered",
                        registered?.version?.let { "version $it" },
                        registered?.safeMessage,
                    ).joinToString(" · "),
                )
            }
        }
        message.value?.let { text ->
            item { NzbBanner(NzbFeedbackKind.SUCCESS, service.presentationName(), text, Modifier.testTag("service-detail-message")) }
        }
        // The test result holder lives in the screen, so it outlasts the lazy item.
        item { with(ConnectionTestItem(graph, serviceId, scope, service, prowlarrAdapter, testResult)) { invoke() } }
        item {
            // Turning polling on waits for requestUnlock, while turning it off applies at once.
            // The default requestUnlock never calls back, so with it no enrolment happens.
            ToggleRow(
                "Background polling",
                checked = service.unattendedPollingEnabled,
                onChange = { enabled ->
                    val apply = { scope.launch { applyPollingOperation(enabled, graph, service, notificationPermission, message) }; Unit }
                    if (enabled) requestUnlock(apply) else apply()
                },
                supportingText = if (service.unattendedPollingEnabled) "Enrolled for local background polling." else "Not polled in the background.",
            )
        }
        // Shown only when both the MAC address and the broadcast address are set.
        if (service.wakeOnLanMac != null && service.wakeOnLanBroadcast != null) {
            item { with(WakeOnLanItem(scope, service, message)) { invoke() } }
        }
        // Only endpoints with a pinned trust record get a repair button, so the non-null assertion
        // below holds. Items are keyed by endpoint id.
        items(service.endpoints.filter { it.trustRecordId != null }, key = { it.endpointId.value }) { endpoint ->
            NzbButton(
                text = "Use platform trust for ${endpoint.origin}",
                onClick = { scope.launch { repairEndpointTrust(service, endpoint, graph, endpoint.trustRecordId!!, message) } },
                modifier = Modifier.fillMaxWidth(),
                kind = NzbButtonKind.QUIET,
            )
        }
        item {
            NzbButton(text = "Search", onClick = onSearch, modifier = Modifier.fillMaxWidth(), kind = NzbButtonKind.QUIET)
            when (service.kind) {
                // Indexer kinds open the indexer workspace, and the two legacy TV kinds open their
                // TV screen. Every other kind gets only Search.
                ServiceKind.PROWLARR, ServiceKind.NEWZNAB, ServiceKind.JACKETT, ServiceKind.NZBHYDRA2 ->
                    NzbButton(text = "Indexer workspace", onClick = { onIndexer(serviceId) }, modifier = Modifier.fillMaxWidth(), kind = NzbButtonKind.QUIET)
                ServiceKind.SICKBEARD, ServiceKind.SICKRAGE ->
                    NzbButton(text = "TV shows", onClick = { onLegacyTv(serviceId) }, modifier = Modifier.fillMaxWidth(), kind = NzbButtonKind.QUIET)
                else -> Unit
            }
        }
        // The selected schema is looked up by name among the loaded ones. It stays null until one
        // is chosen.
        if (prowlarrAdapter != null) {
            item {
                with(
                    ServiceDetailCardItem(
                        design, scope, prowlarrAdapter, prowlarrSchemas, prowlarrStats, selectedSchemaName, prowlarrProtocol,
                        prowlarrFields, prowlarrSchemas.value.firstOrNull { it.name == selectedSchemaName.value }, prowlarrMessage,
                        prowlarrIndexerId,
                    ),
                ) { invoke() }
            }
        }
        if (prowlarrMessage.value.isNotEmpty()) {
            item { Text(prowlarrMessage.value) }
        }
        // At most the first 50 rows are listed, keyed by kind name plus remote id.
        items(entities.take(50), key = { it.ref.kind.name + it.ref.remoteId.value }) { snapshot ->
            NzbCard(modifier = Modifier.fillMaxWidth(), onClick = { onItem(snapshot.ref) }) {
                ServiceHeaderContent(design, snapshot)
            }
        }
        // The button only raises the deleting flag. The work happens in the dialog below.
        item { DeleteButtonItem(deleting) }
    }
    if (deleting.value) {
        // Once the configuration is removed, the endpoints' trust records are dropped one by one.
        // A failed removal keeps everything and only sets the message.
        NzbDialog(
            onDismissRequest = { deleting.value = false },
            confirmButton = {
                NzbTextButton(
                    onClick = {
                        deleting.value = false
                        scope.launch {
                            // The vault's records go with the service's rows; the trust records are kept apart.
                            graph.configurationStore.remove(serviceId).fold(
                                onSuccess = {
                                    service.endpoints.mapNotNull { it.trustRecordId }.forEach(graph.certificateTrustStore::remove)
                                    deleted.value = true
                                },
                                onFailure = { message.value = "Could not delete this service." },
                            )
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = { NzbTextButton(onClick = { deleting.value = false }) { Text("Keep") } },
            title = { Text("Delete ${service.presentationName()}?") },
            text = { Text("Its address, secrets and pinned certificates are removed from this device.") },
        )
    }
}

/** The service with [endpointId] back on platform trust: its pinned certificate record is dropped. */
internal fun ConfiguredService.withoutEndpointTrust(endpointId: EndpointId): ConfiguredService =
    copy(
        endpoint = if (endpoint.endpointId == endpointId) endpoint.copy(trustRecordId = null) else endpoint,
        fallbackEndpoints = fallbackEndpoints.map { if (it.endpointId == endpointId) it.copy(trustRecordId = null) else it },
    )
