/*
 * Connects the app graph's registry, configuration store and repositories to Compose screens for
 * the indexer workspace, the legacy TV library, Explore with TMDB discovery and Trakt Watching
 * Now, the Arr add dialog, TMDB side panels and Bazarr subtitles. Each route reads the configured
 * services from the store and keeps its screen state in remembered MutableState holders. It
 * launches adapter or repository calls in a composition-bound coroutine scope, and those calls
 * write their results back into the same holders. The load helpers are plain functions that take
 * the holder and scope as parameters, so effects, tab changes, header refreshes and UI events can
 * all call them. A route registers a header title, and optionally a refresh action, with the route
 * chrome controller only when it gets both a controller and an owner token.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbAlertDialog
import dev.calvelor.nzb720.core.ui.NzbCheckbox
import dev.calvelor.nzb720.core.ui.NzbFilterChip
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.features.explore.ExploreLoadState
import dev.calvelor.nzb720.features.explore.ExploreRefreshState
import dev.calvelor.nzb720.features.explore.ExploreScreen
import dev.calvelor.nzb720.features.explore.ExploreSection
import dev.calvelor.nzb720.features.explore.ExploreUiState
import dev.calvelor.nzb720.features.explore.WatchingNowUiProfile
import dev.calvelor.nzb720.features.indexer.IndexerHistoryFilterState
import dev.calvelor.nzb720.features.indexer.IndexerHistoryRow
import dev.calvelor.nzb720.features.indexer.IndexerLoadState
import dev.calvelor.nzb720.features.indexer.IndexerSearchUiState
import dev.calvelor.nzb720.features.indexer.IndexerUiEvent
import dev.calvelor.nzb720.features.indexer.IndexerWorkspaceScreen
import dev.calvelor.nzb720.features.indexer.IndexerWorkspaceTab
import dev.calvelor.nzb720.features.legacytv.LegacyTvLibraryScreen
import dev.calvelor.nzb720.features.legacytv.LegacyTvRefreshState
import dev.calvelor.nzb720.features.legacytv.LegacyTvSeriesRow
import dev.calvelor.nzb720.features.legacytv.LegacyTvUiState
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConfiguredServiceLinkRole
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleHistoryEntry
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleState
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleTrack
import dev.calvelor.nzb720.service.discovery.ArrAddPreparation
import dev.calvelor.nzb720.service.discovery.ArrAddProduct
import dev.calvelor.nzb720.service.discovery.ArrAddRequest
import dev.calvelor.nzb720.service.discovery.TmdbDetailBundle
import dev.calvelor.nzb720.service.discovery.TmdbDiscoveryRepository
import dev.calvelor.nzb720.service.discovery.TmdbLoadResult
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import dev.calvelor.nzb720.service.discovery.TmdbMediaType
import dev.calvelor.nzb720.service.discovery.TmdbSearchRequest
import dev.calvelor.nzb720.service.discovery.TraktWatchingLoadResult
import dev.calvelor.nzb720.service.discovery.TraktWatchingNowRepository
import dev.calvelor.nzb720.service.indexer.IndexerReleaseAdapter
import dev.calvelor.nzb720.service.indexer.ProwlarrHistoryFilter
import dev.calvelor.nzb720.service.indexer.ProwlarrReleaseAdapter
import dev.calvelor.nzb720.service.legacytv.LegacyTvProduct
import kotlin.Pair
import kotlin.collections.distinct
import kotlin.collections.firstNotNullOfOrNull
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Integrated indexer route: loads the configured service, keeps the search state, and
// shows the workspace or an unavailable message.
@Composable
internal fun IntegratedIndexerRoute(
    graph: AppGraph,
    serviceId: ServiceId,
    onDispatched: (ServiceId, List<String>) -> Unit,
    modifier: Modifier = Modifier,
    routeChromeController: RouteChromeController? = null,
    routeOwnerToken: String? = null,
) {
    // The adapter lookup runs on every composition. A null result means no typed indexer adapter
    // is registered for this service id, and both the effect below and the body branch on that
    // before doing anything else.
    val adapter = graph.registry.indexerAdapter(serviceId)
    val services by graph.configurationStore.services.collectAsState()
    val routeService = services.firstOrNull { it.serviceId == serviceId }
    val routeServiceLabel = routeService?.presentationName() ?: "Indexer"
    val scope = rememberCoroutineScope()
    // Keyed by serviceId, so switching to another service starts from a fresh
    // IndexerSearchUiState. The previous service's query, history, releases and send flags do not
    // carry over.
    val screen = remember(serviceId) { mutableStateOf(IndexerSearchUiState()) }
    // Restarts whenever the service id or the looked-up adapter changes. Negotiation finishes
    // before any Prowlarr load is launched. Adapters that are not Prowlarr get no initial history
    // or management load; their tabs load on demand.
    LaunchedEffect(serviceId, adapter) {
        if (adapter == null) {
            // The error is stored in screen state even though the body below returns early with
            // the unavailable message, so the workspace never shows it in this case.
            screen.value = screen.value.copy(
                state = IndexerLoadState.ERROR,
                error = "This typed indexer is not configured.",
            )
            return@LaunchedEffect
        }
        graph.registry.negotiate(serviceId)
        if (adapter is ProwlarrReleaseAdapter) {
            loadHistory(adapter, scope, screen, screen.value.historyFilter)
            loadManagement(graph, serviceId, scope, screen)
        }
    }
    // Registration needs both the controller and the owner token. Without either, the route still
    // renders but adds no header title. onRefresh is an empty lambda, so a header refresh has no
    // effect on this route.
    if (routeChromeController != null && routeOwnerToken != null) {
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = routeOwnerToken,
            visual = RouteChromeVisual("$routeServiceLabel · Indexer"),
            onRefresh = {},
        )
    }
    // Returning here keeps the workspace from composing without an adapter. The adapter is a local
    // val, so every workspace callback below sees it smart-cast to non-null.
    if (adapter == null) {
        IntegrationMessage(
            title = "Indexer unavailable",
            detail = "Return to Settings and repair this local connection.",
            modifier = modifier,
        )
        return
    }
    // On a tab change the error is cleared first. HISTORY then reloads history with the stored
    // filter, and INDEXERS or STATS reload the management lists; any other tab loads nothing.
    // Queries are cut to their first 500 characters as they are typed.
    IndexerWorkspaceScreen(
        state = screen.value,
        onEvent = { event ->
            onIndexerUiEvent(
                scope,
                screen,
                adapter,
                graph,
                serviceId,
                onDispatched,
                event,
            )
        },
        onTab = { tab ->
            screen.value = screen.value.copy(tab = tab, error = null)
            if (tab == IndexerWorkspaceTab.HISTORY) loadHistory(adapter, scope, screen, screen.value.historyFilter)
            if (tab == IndexerWorkspaceTab.INDEXERS || tab == IndexerWorkspaceTab.STATS)
                loadManagement(graph, serviceId, scope, screen)
        },
        onQueryChanged = { query ->
            screen.value = screen.value.copy(query = query.take(500))
        },
        modifier = modifier,
    )
}

// region Integrated indexer workspace

private fun integratedIndexerState(state: MutableState<IndexerSearchUiState>): IndexerSearchUiState = state.value

/**
 * This setter and the getter above only read and write the holder's value. Callers build each new
 * state with copy() from the value read at that moment, so writes made by other coroutines in
 * between are kept.
 */
private fun setIntegratedIndexerState(state: MutableState<IndexerSearchUiState>, value: IndexerSearchUiState) {
    state.value = value
}

private fun loadManagement(
    graph: AppGraph,
    serviceId: ServiceId,
    scope: CoroutineScope,
    state: MutableState<IndexerSearchUiState>,
) {
    // Returns without launching when no Prowlarr management adapter is registered for this
    // service, and leaves indexers and stats as they were.
    val management = graph.registry.prowlarrManagementAdapter(serviceId) ?: return
    scope.launch {
        // A failed refresh becomes null, which produces an empty indexer list below rather than an
        // error state or message.
        val refreshed = runCatching { management.refresh(SyncScope.Full, null) }.getOrNull()
        // Only INDEXER snapshots are kept. A name falls back from a Text title to a Text name,
        // then to a label built from the remote id. A title stored as any other EntityValue type
        // is skipped as if it were missing.
        val indexers = refreshed?.upserts.orEmpty()
            .filter { it.ref.kind == ItemKind.INDEXER }
            .map { snapshot ->
                (snapshot.payload["title"] as? EntityValue.Text)?.value
                    ?: (snapshot.payload["name"] as? EntityValue.Text)?.value
                    ?: "Indexer ${snapshot.ref.remoteId}"
            }
        // Missing counters print as 0 and a missing average as 0.0. For example, a stat with 10
        // queries and every other field null ends "· 10 queries · 0 grabs · 0 failures · 0.0 ms".
        // A failed stats call gives an empty list instead of an error.
        val stats = management.indexerStats().getOrElse { emptyList() }.map { stat ->
            "Indexer ${stat.indexerId} \u00b7 ${stat.numberOfQueries ?: 0} queries \u00b7 " +
                "${stat.numberOfGrabs ?: 0} grabs \u00b7 ${stat.numberOfFailures ?: 0} failures \u00b7 " +
                "${stat.averageResponseTime ?: 0.0} ms"
        }
        // The state is read again after both suspending calls. Fields changed in the meantime,
        // such as tab, query or history, survive, and only indexers and stats are replaced.
        integratedIndexerState(state).let {
            setIntegratedIndexerState(
                state,
                it.copy(
                    indexers = indexers,
                    stats = stats,
                ),
            )
        }
    }
}

private fun loadHistory(
    adapter: IndexerReleaseAdapter,
    scope: CoroutineScope,
    state: MutableState<IndexerSearchUiState>,
    filter: IndexerHistoryFilterState,
) {
    // Adapters that are not Prowlarr get an error state right away, without launching anything.
    // The rest of the workspace state stays as it was.
    val prowlarr = adapter as? ProwlarrReleaseAdapter ?: run {
        setIntegratedIndexerState(
            state,
            integratedIndexerState(state).copy(
                state = IndexerLoadState.ERROR,
                error = "Filtered history is available on the dedicated Prowlarr service.",
            ),
        )
        return
    }
    scope.launch {
        // The requested filter is stored together with LOADING before the request. The UI
        // therefore shows the filter being loaded even if the request then fails.
        setIntegratedIndexerState(
            state,
            integratedIndexerState(state).copy(
                historyFilter = filter,
                state = IndexerLoadState.LOADING,
                error = null,
            ),
        )
        // Blank indexer id, event and download id fields map to null in the Prowlarr filter. Page
        // and the success flag pass through unchanged.
        val historyFilter = ProwlarrHistoryFilter(
            page = filter.page,
            indexerId = filter.indexerId.ifBlank { null },
            eventType = filter.event.ifBlank { null },
            successful = filter.success,
            downloadId = filter.downloadId.ifBlank { null },
        )
        // A failure of the history call is captured here and handled by the onFailure branch
        // below, so it does not escape the coroutine.
        val result = runCatching { prowlarr.history(historyFilter) }
        // current is read after the request returns. The merge for later pages therefore appends
        // to whatever history is in state at that moment.
        integratedIndexerState(state).let { current ->
            result.onSuccess { page ->
                val rows = page.entries.map {
                    // A missing event type shows as "event", and a missing indexer name falls back
                    // to the indexer id.
                    IndexerHistoryRow(
                        id = it.id,
                        title = it.title,
                        event = it.eventType ?: "event",
                        indexer = it.indexerName ?: it.indexerId,
                        succeeded = it.successful,
                    )
                }
                // Example: with rows 1, 2 and 3 in state and page 2 returning rows 3 and 4, the
                // list becomes 1, 2, 3, 4. distinctBy keeps the first occurrence, so row 3 keeps
                // its earlier content. If page 1 returns rows 3 and 4, the list becomes just 3, 4.
                setIntegratedIndexerState(
                    state,
                    current.copy(
                        // The first page replaces the list; later pages append, dropping repeated ids.
                        history = ((if (filter.page == 1) emptyList() else current.history) + rows)
                            .distinctBy { row -> row.id },
                        historyHasNextPage = page.hasNextPage,
                        state = IndexerLoadState.READY,
                    ),
                )
            }.onFailure { error ->
                setIntegratedIndexerState(
                    state,
                    current.copy(
                        state = IndexerLoadState.ERROR,
                        error = "Prowlarr history could not be loaded.",
                    ),
                )
            }
        }
    }
}

/**
 * Routes workspace events to their handlers. Searches, detail lookups and history loads start
 * without any guard, while the three send events share the isSending flag.
 */
private fun onIndexerUiEvent(
    scope: CoroutineScope,
    state: MutableState<IndexerSearchUiState>,
    adapter: IndexerReleaseAdapter,
    graph: AppGraph,
    serviceId: ServiceId,
    onDispatched: (ServiceId, List<String>) -> Unit,
    event: IndexerUiEvent,
) {
    when (event) {
        is IndexerUiEvent.Search -> scope.launch { runSearch(state, adapter, event, graph, serviceId) }
        is IndexerUiEvent.SendDirect -> {
            // A send is ignored while any send is marked in progress. The flag and status text are
            // set synchronously, before launching, so a second tap in the same frame already sees
            // the flag.
            if (integratedIndexerState(state).isSending) return
            integratedIndexerState(state).let {
                setIntegratedIndexerState(state, it.copy(isSending = true, sendMessage = "Sending NZB\u2026"))
            }
            scope.launch { runSendDirect(graph, serviceId, event, onDispatched, state) }
        }
        is IndexerUiEvent.SendTorrent -> {
            if (integratedIndexerState(state).isSending) return
            integratedIndexerState(state).let {
                setIntegratedIndexerState(state, it.copy(isSending = true, sendMessage = "Sending torrent\u2026"))
            }
            scope.launch { runSendTorrent(graph, serviceId, event, onDispatched, state) }
        }
        is IndexerUiEvent.SendViaProwlarr -> {
            if (integratedIndexerState(state).isSending) return
            integratedIndexerState(state).let {
                setIntegratedIndexerState(
                    state,
                    it.copy(isSending = true, sendMessage = "Sending through Prowlarr\u2026"),
                )
            }
            // Prowlarr sends go through the release adapter. The direct NZB and torrent sends
            // above use the graph and service id, and they receive onDispatched.
            scope.launch { runSendViaProwlarr(adapter, event, state) }
        }
        is IndexerUiEvent.InspectDetails -> {
            // The loading text is written before the coroutine starts, so the UI shows the request
            // at once.
            integratedIndexerState(state).let {
                setIntegratedIndexerState(
                    state,
                    it.copy(detailMessage = "Loading endpoint-bound source details\u2026"),
                )
            }
            scope.launch { runInspectDetails(adapter, event, state) }
        }
        is IndexerUiEvent.SearchAgain -> integratedIndexerState(state).let {
            setIntegratedIndexerState(
                state,
                it.copy(tab = IndexerWorkspaceTab.SEARCH, query = event.history.title, releases = emptyList()),
            )
        }
        is IndexerUiEvent.LoadHistory -> loadHistory(adapter, scope, state, event.filter)
    }
}

// endregion

// Wires the legacy TV library screen to its registry, configuration and repositories.
@Composable
internal fun IntegratedLegacyTvRoute(
    graph: AppGraph,
    serviceId: ServiceId,
    kind: ServiceKind,
    modifier: Modifier = Modifier,
    routeChromeController: RouteChromeController? = null,
    routeOwnerToken: String? = null,
) {
    // Shows the SickBeard or SickRage series library for one service from repository snapshots,
    // and leaves loading and commands to refreshSupport and onUiEvent.
    val adapter = graph.registry.legacyTvAdapter(serviceId)
    val services = graph.configurationStore.services.collectAsState().value
    val service = services.firstOrNull { it.serviceId == serviceId }
    val serviceName = service?.presentationName() ?: "Legacy TV"
    // Observes only SERIES snapshots for this one service. Until the flow emits, an empty list is
    // used, so the library first composes with no series.
    val snapshots = graph.repositories.observe(setOf(serviceId), SyncScope.Kinds(setOf(ItemKind.SERIES)))
        .collectAsState(emptyList()).value
    val scope = rememberCoroutineScope()
    // Keyed only by serviceId, so the product is chosen once per service. SICKBEARD maps to
    // SickBeard and any other kind maps to SickRage; a later change of kind alone does not change
    // it.
    val state = remember(serviceId) {
        mutableStateOf(
            LegacyTvUiState(
                product = if (kind == ServiceKind.SICKBEARD) LegacyTvProduct.SICKBEARD else LegacyTvProduct.SICKRAGE
            )
        )
    }
    // Snapshots without a Text title are named "Series " plus the remote id's value.
    val rows = snapshots.map { snapshot ->
        val remoteId = snapshot.ref.remoteId
        val title = (snapshot.payload["title"] as? EntityValue.Text)?.value ?: "Series ${snapshot.ref.remoteId.value}"
        // Without a paused flag, a series counts as paused only when it is explicitly unmonitored.
        val paused = (snapshot.payload["paused"] as? EntityValue.Flag)?.value
            ?: ((snapshot.payload["monitored"] as? EntityValue.Flag)?.value == false)
        // The provider defaults to "tvdb" when the payload has no Text provider.
        val provider = (snapshot.payload["provider"] as? EntityValue.Text)?.value ?: "tvdb"
        LegacyTvSeriesRow(id = remoteId, title = title, paused = paused, provider = provider)
    }
    // Each composition writes the freshly mapped rows into the series field. The list follows the
    // latest snapshots, and other fields such as loading and refreshState are kept.
    state.value = state.value.copy(series = rows)
    // Runs once per service id and adapter pair. The header's refresh action below calls the same
    // function with the same arguments.
    LaunchedEffect(serviceId, adapter) {
        refreshSupport(adapter, scope, state, graph, serviceId)
    }
    if (routeChromeController != null && routeOwnerToken != null) {
        val current = state.value
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = routeOwnerToken,
            visual = RouteChromeVisual(
                titleOverride = "$serviceName · Legacy TV",
                refresh = adapter?.let {
                    // A refresh control is offered only when an adapter exists. The three refresh
                    // states map one to one onto chrome phases, and the control is disabled while
                    // current.loading is true.
                    RouteRefreshVisual(
                        key = "legacy-tv:${serviceId.value}",
                        subject = "legacy TV library for $serviceName",
                        phase = when (current.refreshState) {
                            LegacyTvRefreshState.IDLE -> RouteRefreshPhase.IDLE
                            LegacyTvRefreshState.RUNNING -> RouteRefreshPhase.RUNNING
                            LegacyTvRefreshState.ERROR -> RouteRefreshPhase.ERROR
                        },
                        enabled = !current.loading,
                        disabledReason = when {
                            // A disabled control always has a reason: a RUNNING refresh gives the
                            // refresh text, and any other loading state gives the generic
                            // server-operation text.
                            !current.loading -> null
                            current.refreshState == LegacyTvRefreshState.RUNNING -> "Legacy TV library refresh in progress"
                            else -> "A legacy TV server operation is in progress"
                        },
                    )
                },
            ),
            onRefresh = { refreshSupport(adapter, scope, state, graph, serviceId) },
        )
    }
    // The chrome registration above has already run, so the header title and refresh visual are
    // published even when the adapter is missing.
    if (adapter == null) {
        IntegrationMessage("Legacy TV unavailable", "The typed SickBeard/SickRage adapter is not registered.", modifier)
        return
    }
    LegacyTvLibraryScreen(
        state = state.value,
        onEvent = { event -> onUiEvent(scope, adapter, state, graph, serviceId, event) },
        modifier = modifier,
    )
}

// Explore route: wires the explore screen's state, the Trakt watching refresh, the detail and add
// dialogs and the route chrome.
@Composable
internal fun IntegratedExploreRoute(
    graph: AppGraph,
    onOpenItem: (ItemRef) -> Unit,
    modifier: Modifier = Modifier,
    routeChromeController: RouteChromeController? = null,
    routeOwnerToken: String? = null,
) {
    // The State object is kept alongside its delegated value because handleExploreEvent receives
    // the State itself. It can read the latest service list after this composition has passed.
    val servicesState = graph.configurationStore.services.collectAsState()
    val services by servicesState
    val entities by graph.repositories.observeAllEntities().collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // None of these holders is keyed, so they last for the route's whole composition. Each one is
    // handed as a holder to helpers and dialog callbacks that update it outside composition.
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
    // A profile counts only if its service is TRAKT, has a registered adapter, and has a username
    // of 1 to 80 letters, digits, dots, underscores or hyphens. For example "user_1" qualifies,
    // while "user 1" or a null username does not. refreshWatching applies the same filter, so the
    // header counts the profiles that a refresh would load.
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
    if (routeChromeController != null && routeOwnerToken != null) {
        val refreshAvailable = watchingProfiles.isNotEmpty()
        // For example, three eligible profiles give "Trakt Watching Now for 3 profiles". The zero
        // case is never shown, because the refresh visual below needs at least one profile.
        val subject = when (watchingProfiles.size) {
            0 -> "Trakt Watching Now"
            1 -> "Trakt Watching Now for ${watchingProfiles.single()}"
            else -> "Trakt Watching Now for ${watchingProfiles.size} profiles"
        }
        // Each Explore refresh state maps one to one onto a chrome phase.
        val phase = when (uiState.watchingRefreshState) {
            ExploreRefreshState.IDLE -> RouteRefreshPhase.IDLE
            ExploreRefreshState.RUNNING -> RouteRefreshPhase.RUNNING
            ExploreRefreshState.PARTIAL -> RouteRefreshPhase.PARTIAL
            ExploreRefreshState.ERROR -> RouteRefreshPhase.ERROR
        }
        // The header refresh appears only in the Watching Now section and only with at least one
        // eligible profile. While a refresh is RUNNING it stays visible but disabled, with a
        // reason.
        val refreshVisual = if (uiState.section == ExploreSection.WATCHING_NOW && refreshAvailable) {
            RouteRefreshVisual(
                key = "explore:watching-now",
                subject = subject,
                phase = phase,
                enabled = uiState.watchingRefreshState != ExploreRefreshState.RUNNING,
                disabledReason = "Watching Now refresh in progress"
                    .takeIf { uiState.watchingRefreshState == ExploreRefreshState.RUNNING },
            )
        } else {
            null
        }
        val visual = RouteChromeVisual(titleOverride = "Explore", refresh = refreshVisual)
        // Holds the visual of the latest composition. The completion handler, created when a
        // refresh starts, therefore publishes the current visual rather than the one captured at
        // that time.
        val composedVisual by rememberUpdatedState(visual)
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = routeOwnerToken,
            visual = visual,
            // A refresh that ends before the next frame (a cached result) leaves the visual as it
            // was, so no composition tells the controller; its end republishes the composed
            // visual, which releases the header's claim.
            onRefresh = {
                refreshWatching(scope, uiStateHolder, services, graph)
                    ?.invokeOnCompletion { routeChromeController.updateVisual(routeOwnerToken, composedVisual) }
            },
        )
    }
    // Entering Discover loads only while loadState is still IDLE, so returning to Discover after a
    // load or an error does not reload it. Entering Watching Now calls refreshWatching every time,
    // and its RUNNING guard drops overlapping calls. Requests and playback reuse
    // ServiceParityHubScreen with a fixed section and no section picker.
    ExploreScreen(
        state = uiState,
        onSectionChange = { section ->
            uiState = uiState.copy(section = section)
            if (section == ExploreSection.DISCOVER && uiState.loadState == ExploreLoadState.IDLE) {
                refreshDiscovery(scope, services, graph, uiStateHolder)
            }
            if (section == ExploreSection.WATCHING_NOW) {
                refreshWatching(scope, uiStateHolder, services, graph)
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
                showSectionPicker = false,
            )
        },
        playbackContent = {
            ServiceParityHubScreen(
                graph = graph,
                entities = entities,
                services = services,
                onOpenItem = onOpenItem,
                initialSection = ServiceHubSection.PLAYBACK,
                showSectionPicker = false,
            )
        },
    )
    // Copying the delegated property into a local val lets the dialog lambdas smart-cast it and
    // keeps them on the media that opened the dialog.
    val detail = pendingDetail
    if (detail != null) {
        // Cast and videos are capped at 20 entries each. Providers from flatrate, rent and buy are
        // merged and deduplicated by id, so a provider that offers both rent and buy is listed
        // once.
        NzbAlertDialog(
            onDismissRequest = { pendingDetail = null },
            title = { Text(detail.title) },
            text = {
                val bundle = detailBundle
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Source: TMDB", style = MaterialTheme.typography.labelSmall)
                    detailMessage?.let { Text(it) }
                    if (bundle != null) {
                        bundle.media.overview?.let { Text(it) }
                        Text("Credits", fontWeight = FontWeight.SemiBold)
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
    // Same local copy as for the detail dialog, so the lambdas below keep the media being added.
    val pending = pendingAdd
    if (pending != null) {
        // Movies match Radarr services and TV shows match Sonarr services. Any other media type,
        // such as MULTI, matches none, and only the configure hint is shown.
        val candidates = services.filter {
            (pending.mediaType == TmdbMediaType.MOVIE && it.kind == ServiceKind.RADARR) ||
                (pending.mediaType == TmdbMediaType.TV && it.kind == ServiceKind.SONARR)
        }
        // While there is no preparation the target picker is shown. Once a preparation arrives,
        // the add dialog replaces the picker.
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
                                        // A failure of the adapter lookup or of prepareAdd sets
                                        // the error text and leaves preparation null, so the
                                        // picker stays open for another choice.
                                        val prepared = runCatching {
                                            graph.registry.requireArrDiscoveryAdapter(service.serviceId).prepareAdd(pending)
                                        }
                                        // Results for a target the user has since changed are dropped.
                                        if (selectedTarget == service.serviceId) preparation = prepared.getOrElse {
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
            // preparation is a delegated var, so Kotlin cannot smart-cast it after the null check
            // above, and requireNotNull reads it again.
            requireNotNull(preparation).let { readyPreparation ->
                ArrDiscoveryAddDialog(
                    media = pending,
                    targetServiceId = selectedTarget,
                    preparation = readyPreparation,
                    graph = graph,
                    onAdded = { ref -> openItemFromDialog(onOpenItem, pendingAddState, ref) },
                    onDismiss = { pendingAdd = null },
                )
            }
        }
    }
}

// Loads TMDB results for the explore screen: a search when a query is set, otherwise the selected browse section.
internal fun refreshDiscovery(uiScope: CoroutineScope, services: List<ConfiguredService>, graph: AppGraph, state: MutableState<ExploreUiState>, page: Int = 1, append: Boolean = false) {
  // Uses the first configured service that has a TMDB adapter. With none, the error is set
  // synchronously and nothing is launched.
  val adapter = services.firstNotNullOfOrNull { graph.registry.tmdbAdapter(it.serviceId) } ?: run {
    state.value = state.value.copy(loadState = ExploreLoadState.ERROR, errorMessage = "Configure TMDB in Settings to enable discovery.")
    return
  }
  uiScope.launch {
    // Clears any previous error before the request, so only the outcome of this load is shown.
    state.value = state.value.copy(loadState = ExploreLoadState.LOADING, errorMessage = null)
    // A repository is built for each call but shares the graph's discovery cache and cache keys,
    // so repeated loads can be answered from the cache.
    val repository = TmdbDiscoveryRepository(adapter.client, graph.discoveryCache, graph.discoveryCacheKeys)
    // Query, section and media type are read when the coroutine runs. A blank query browses the
    // selected section, and browsing has no MULTI mode, so MULTI falls back to MOVIE. A search
    // keeps the media type as it is, MULTI included.
    when (val result = if (state.value.discoveryQuery.isBlank()) {
      repository.browse(state.value.discoverySection, state.value.discoveryMediaType.takeUnless { it == TmdbMediaType.MULTI } ?: TmdbMediaType.MOVIE, page)
    } else {
      repository.search(TmdbSearchRequest(state.value.discoveryMediaType, state.value.discoveryQuery, page))
    }) {
      is TmdbLoadResult.Available -> state.value = state.value.copy(
        discovery = if (append) (state.value.discovery + result.value.results).distinctBy { it.mediaType to it.id } else result.value.results,
        discoveryPage = result.value.page, discoveryNextPage = result.value.nextPage, loadState = ExploreLoadState.READY,
        message = if (result.freshness.fromCache) "Cached TMDB results · ${result.freshness.state.name.lowercase()}" else "Fresh TMDB results",
      )
      is TmdbLoadResult.Unavailable -> state.value = state.value.copy(loadState = ExploreLoadState.ERROR, errorMessage = result.failure.safeMessage)
    }
  }
}

/**
 * Returns the launched Job so the caller can act when the refresh ends. It returns null when
 * nothing was launched, either because a refresh is already RUNNING or because no Trakt profile is
 * eligible.
 */
internal fun refreshWatching(
    scope: CoroutineScope,
    state: MutableState<ExploreUiState>,
    services: List<ConfiguredService>,
    graph: AppGraph,
): Job? {
    if (state.value.watchingRefreshState == ExploreRefreshState.RUNNING) return null

    // Only Trakt services with a registered adapter and a username of 1 to 80 letters, digits,
    // dots, underscores or hyphens become profiles. Each profile gets its own repository over the
    // shared discovery cache.
    val profiles = services
        .filter { it.kind == ServiceKind.TRAKT }
        .mapNotNull { service ->
            val adapter = graph.registry.traktAdapter(service.serviceId) ?: return@mapNotNull null
            // Profiles whose username is not a plain Trakt slug are skipped.
            val userId = adapter.username?.takeIf { Regex("[A-Za-z0-9._-]{1,80}").matches(it) }
                ?: return@mapNotNull null
            val repository = TraktWatchingNowRepository(
                client = adapter.client,
                cache = graph.discoveryCache,
                keys = graph.discoveryCacheKeys,
            )
            // Each profile carries the target of its first Radarr link and its first Sonarr link.
            // Either one is null when the service has no link with that role.
            TraktWatchingProfile(
                id = service.serviceId.value,
                username = userId,
                watching = repository,
                radarrServiceId = service.links
                    .firstOrNull { it.role == ConfiguredServiceLinkRole.RADARR }
                    ?.targetServiceId,
                sonarrServiceId = service.links
                    .firstOrNull { it.role == ConfiguredServiceLinkRole.SONARR }
                    ?.targetServiceId,
            )
        }

    // With no eligible profile, every Watching Now field is cleared and the state returns to IDLE,
    // for example after the last Trakt service is removed.
    if (profiles.isEmpty()) {
        state.value = state.value.copy(
            watching = null,
            watchingMatch = null,
            watchingProfiles = emptyList(),
            watchingRefreshState = ExploreRefreshState.IDLE,
            watchingErrorMessage = null,
        )
        return null
    }

    // RUNNING is set synchronously before launching, so another call in the same frame returns at
    // the guard above.
    state.value = state.value.copy(
        watchingRefreshState = ExploreRefreshState.RUNNING,
        watchingErrorMessage = null,
    )

    return scope.launch {
        // Cancellation is rethrown so that a cancelled scope ends the coroutine instead of being
        // reported as ERROR. Any other exception becomes null, which leads to the generic error
        // below.
        val snapshots = try {
            WatchingNowDiscoveryRepository(
                profiles = profiles,
                library = graph.repositories,
            ).refresh()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        }

        if (snapshots == null) {
            state.value = state.value.copy(
                watchingRefreshState = ExploreRefreshState.ERROR,
                watchingErrorMessage = "Watching Now could not be refreshed safely.",
            )
            return@launch
        }

        try {
            // Both Available and Unavailable results carry a value to display, so every snapshot
            // becomes a profile entry, including failed ones.
            val uiProfiles = snapshots.map { snapshot ->
                WatchingNowUiProfile(
                    profileId = snapshot.profileId,
                    result = when (val result = snapshot.result) {
                        is TraktWatchingLoadResult.Available -> result.value
                        is TraktWatchingLoadResult.Unavailable -> result.value
                    },
                    match = snapshot.match,
                )
            }
            // A profile counts as failed when its result is Unavailable, or Available with a
            // refresh failure. With three profiles, one failure gives PARTIAL, three failures give
            // ERROR, and none gives IDLE.
            val failed = snapshots.count { snapshot ->
                when (val result = snapshot.result) {
                    is TraktWatchingLoadResult.Available -> result.refreshFailure != null
                    is TraktWatchingLoadResult.Unavailable -> true
                }
            }
            // The single-profile fields mirror the first profile and are null when the refresh
            // returned no snapshots.
            state.value = state.value.copy(
                watching = uiProfiles.firstOrNull()?.result,
                watchingMatch = uiProfiles.firstOrNull()?.match,
                watchingProfiles = uiProfiles,
                watchingRefreshState = when {
                    failed == 0 -> ExploreRefreshState.IDLE
                    failed < snapshots.size -> ExploreRefreshState.PARTIAL
                    else -> ExploreRefreshState.ERROR
                },
                watchingErrorMessage = if (failed == snapshots.size && uiProfiles.isEmpty()) {
                    "The configured Trakt profile could not be reached."
                } else {
                    null
                },
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Any other exception while building the UI profiles gives the same generic error as a
            // failed refresh, and the earlier watching data stays in place.
            state.value = state.value.copy(
                watchingRefreshState = ExploreRefreshState.ERROR,
                watchingErrorMessage = "Watching Now could not be refreshed safely.",
            )
        }
    }
}

// Arr add dialog: shows an alert when the title is already in the library,
// or otherwise the form for choosing the Arr options and adding the title.
@Composable
private fun ArrDiscoveryAddDialog(
    media: TmdbMedia,
    targetServiceId: ServiceId?,
    preparation: ArrAddPreparation,
    graph: AppGraph,
    onAdded: (ItemRef) -> Unit,
    onDismiss: () -> Unit,
) {
    // For a title already in the library, the Open action passes the existing item's ref to
    // onAdded, so the caller treats it like a completed add.
    if (preparation is ArrAddPreparation.AlreadyInLibrary) {
        NzbAlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Already in library") },
            text = {
                Text(
                    "${media.title} already exists in the selected Arr service.",
                )
            },
            confirmButton = {
                NzbTextButton({ onAdded(preparation.target) }) { Text("Open") }
            },
            dismissButton = {
                NzbTextButton(onDismiss) { Text("Close") }
            },
        )
        return
    }
    // Only a Ready preparation carries a form. Any other preparation, or a missing target service
    // id, renders nothing.
    val form = (preparation as? ArrAddPreparation.Ready)?.form
        ?: return
    val serviceId = targetServiceId ?: return
    val scope = rememberCoroutineScope()
    // Every field is keyed by the form, so a new preparation resets all choices. Root folder,
    // quality profile and language profile start unselected, monitoring starts on and search on
    // add starts off.
    var rootPath by remember(form) { mutableStateOf<String?>(null) }
    var qualityProfileId by remember(form) { mutableStateOf<Long?>(null) }
    var languageProfileId by remember(form) { mutableStateOf<Long?>(null) }
    var minimumAvailability by remember(form) {
        // Starts from the server's advertised minimum availability, or "released" when none is
        // given.
        mutableStateOf(form.options.minimumAvailability ?: "released")
    }
    var selectedTagIds by remember(form) { mutableStateOf<Set<Long>>(emptySet()) }
    var monitored by remember(form) { mutableStateOf(true) }
    var searchOnAdd by remember(form) { mutableStateOf(false) }
    var busy by remember(form) { mutableStateOf(false) }
    var error by remember(form) { mutableStateOf<String?>(null) }
    // An outside tap dismisses only while not busy. Add is enabled only after a root folder and a
    // quality profile are chosen, plus a language profile when the server advertises language
    // profiles.
    NzbAlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Add ${media.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Choose values owned by the selected Arr server.")
                Text("Root folder", fontWeight = FontWeight.SemiBold)
                form.options.rootFolders.forEach { folder ->
                    ItemChoice(folder, rootPath == folder) { rootPath = folder }
                }
                Text("Quality profile", fontWeight = FontWeight.SemiBold)
                form.options.qualityProfiles.forEach { profile ->
                    ItemChoice(
                        profile.name,
                        qualityProfileId == profile.id,
                    ) { qualityProfileId = profile.id }
                }
                if (form.options.languageProfilesAdvertised) {
                    Text("Language profile", fontWeight = FontWeight.SemiBold)
                    form.options.languageProfiles.forEach { profile ->
                        ItemChoice(
                            profile.name,
                            languageProfileId == profile.id,
                        ) { languageProfileId = profile.id }
                    }
                }
                // Only Radarr shows this field, capped at 80 characters. For other products the
                // initial value is still sent in the request.
                if (form.product == ArrAddProduct.RADARR) {
                    NzbOutlinedTextField(
                        value = minimumAvailability,
                        onValueChange = { minimumAvailability = it.take(80) },
                        label = { Text("Minimum availability") },
                    )
                }
                if (form.options.tags.isNotEmpty()) {
                    Text("Tags", fontWeight = FontWeight.SemiBold)
                    form.options.tags.forEach { tag ->
                        ItemChoice(
                            tag.name,
                            selectedTagIds.contains(tag.id),
                        ) {
                            // Toggles membership. With tags {1, 2}, tapping 2 gives {1}, and
                            // tapping 5 gives {1, 2, 5}.
                            selectedTagIds = if (selectedTagIds.contains(tag.id)) {
                                selectedTagIds - tag.id
                            } else {
                                selectedTagIds + tag.id
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NzbCheckbox(
                        checked = monitored,
                        onCheckedChange = { monitored = it },
                        label = "Monitor after adding",
                    )
                    Text(
                        if (form.product == ArrAddProduct.SONARR) {
                            "Monitor series and advertised seasons"
                        } else {
                            "Monitor movie"
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NzbCheckbox(
                        checked = searchOnAdd,
                        onCheckedChange = { searchOnAdd = it },
                        label = "Search after adding",
                    )
                    Text("Search on add")
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            NzbTextButton(
                enabled = !busy &&
                    rootPath != null &&
                    qualityProfileId != null &&
                    (languageProfileId != null || !form.options.languageProfilesAdvertised),
                onClick = {
                    scope.launch {
                        // busy disables both buttons and outside dismissal during the call. It is
                        // reset only on failure; after a success it stays set, and the controls
                        // remain disabled.
                        busy = true
                        error = null
                        runCatching {
                            // The product decides the ref kind: Sonarr adds a SERIES ref and any
                            // other product adds a MOVIE ref. The remote id is the form's product
                            // item id.
                            graph.discoveryRepository.addToGenericArr(
                                serviceId,
                                ArrAddRequest(
                                    productRef = ItemRef(
                                        serviceId = serviceId,
                                        kind = if (form.product == ArrAddProduct.SONARR) {
                                            ItemKind.SERIES
                                        } else {
                                            ItemKind.MOVIE
                                        },
                                        remoteId = form.productItemId,
                                    ),
                                    title = form.lookup.title,
                                    qualityProfileId = qualityProfileId,
                                    languageProfileId = languageProfileId,
                                    rootFolderPath = rootPath,
                                    tagIds = selectedTagIds.toList(),
                                    monitored = monitored,
                                    searchOnAdd = searchOnAdd,
                                    minimumAvailability = minimumAvailability,
                                    lookup = form.lookup,
                                ),
                            )
                        }
                            .onSuccess(onAdded)
                            .onFailure {
                                // Shows the exception's message when it has one, otherwise a
                                // generic text, and re-enables the controls so the user can retry.
                                error = it.message ?: "Could not add title."
                                busy = false
                            }
                    }
                },
            ) {
                // The spinner replaces the label while the add request is in flight.
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Add")
                }
            }
        },
        dismissButton = {
            NzbTextButton(enabled = !busy, onClick = onDismiss) { Text("Cancel") }
        },
    )
}

// State accessors and setters for the ArrDiscoveryAddDialog state, plus the ItemChoice chip.
private fun ArrDiscoveryAddDialog_zTSyRaY_lambda82(root: MutableState<String>): String {
    return root.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda83(root: MutableState<String>, s: String) {
    root.value = s
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda85(quality: MutableState<Long?>): Long? {
    return quality.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda86(quality: MutableState<Long?>, l: Long?) {
    quality.value = l
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda88(language: MutableState<Long?>): Long? {
    return language.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda89(language: MutableState<Long?>, l: Long?) {
    language.value = l
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda91(availability: MutableState<String>): String {
    return availability.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda92(availability: MutableState<String>, s: String) {
    availability.value = s
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda94(tags: MutableState<Set<Long>>): Set<Long> {
    return tags.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda95(tags: MutableState<Set<Long>>, set: Set<Long>) {
    tags.value = set
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda97(monitored: MutableState<Boolean>): Boolean {
    return monitored.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda98(monitored: MutableState<Boolean>, z: Boolean) {
    monitored.value = z
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda100(searchOnAdd: MutableState<Boolean>): Boolean {
    return searchOnAdd.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda101(searchOnAdd: MutableState<Boolean>, z: Boolean) {
    searchOnAdd.value = z
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda103(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda104(saving: MutableState<Boolean>, z: Boolean) {
    saving.value = z
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda106(message: MutableState<String>): String {
    return message.value
}

private fun ArrDiscoveryAddDialog_zTSyRaY_lambda107(message: MutableState<String>, s: String) {
    message.value = s
}

// Dismissal is ignored while a save is in progress.
private fun ArrDiscoveryAddDialog_zTSyRaY_lambda109_lambda108(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    if (!ArrDiscoveryAddDialog_zTSyRaY_lambda103(saving)) {
        onDismiss()
    }
}

/**
 * A full-width filter chip. Its selection comes from the caller and a tap only calls onClick, so
 * the caller owns and toggles the state.
 */
@Composable
private fun ItemChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    NzbFilterChip(selected, onClick, { Text(label) }, Modifier.fillMaxWidth())
}

// TMDB panel: loads the requested page from the first configured TMDB service,
// keeps the loaded rows and the next page in state, and lays the panel out as a lazy list.
@Composable
fun IntegratedRadarrTmdbPanel(
    graph: AppGraph,
    tmdbId: Long,
    mediaType: TmdbMediaType,
    kind: TmdbMoviePanelKind,
    modifier: Modifier = Modifier,
) {
    // Shows reviews, similar titles or recommendations for one TMDB id as a paged list of title
    // and text pairs.
    val services by graph.configurationStore.services.collectAsState()
    // All four fields are keyed by tmdbId, mediaType and kind. Changing any of them resets the
    // lines, the loading message, page 1 and nextPage.
    var lines by remember(tmdbId, mediaType, kind) { mutableStateOf(emptyList<Pair<String, String>>()) }
    var message by remember(tmdbId, mediaType, kind) { mutableStateOf("Loading TMDB…") }
    var page by remember(tmdbId, mediaType, kind) { mutableStateOf(1) }
    var nextPage by remember(tmdbId, mediaType, kind) { mutableStateOf<Int?>(null) }

    // The effect reruns when page changes, so Load more only has to set page and this effect
    // fetches that page. A change in the service list reloads the current page.
    LaunchedEffect(tmdbId, mediaType, kind, services, page) {
        // Uses the first configured service with a TMDB adapter. With none, only the message
        // changes, and any lines already loaded stay.
        val adapter = services.firstNotNullOfOrNull { service ->
            graph.registry.tmdbAdapter(service.serviceId)
        } ?: run {
            message = "Configure TMDB to load this provider-labelled panel."
            return@LaunchedEffect
        }
        val repository = TmdbDiscoveryRepository(adapter.client, graph.discoveryCache, graph.discoveryCacheKeys)
        when (kind) {
            TmdbMoviePanelKind.REVIEWS -> when (val result = repository.reviews(mediaType, tmdbId, page)) {
                is TmdbLoadResult.Available -> {
                    // Review text is cut to 1,000 characters. Page 1 replaces the list. Later
                    // pages append and remove only pairs equal in both author and text, so two
                    // different reviews by one author both stay.
                    lines = result.value.results.map { it.author to it.content.take(1_000) }.let { if (page == 1) it else (lines + it).distinct() }
                    nextPage = result.value.nextPage
                    message = if (result.freshness.fromCache) "Cached TMDB reviews" else "TMDB reviews"
                }
                is TmdbLoadResult.Unavailable -> message = result.failure.safeMessage
            }
            TmdbMoviePanelKind.SIMILAR -> when (val result = repository.similar(mediaType, tmdbId, page)) {
                is TmdbLoadResult.Available -> {
                    // Missing overviews become empty strings, and overviews are cut to 500
                    // characters. Page merging works as for reviews.
                    lines = result.value.results.map { it.title to it.overview.orEmpty().take(500) }.let { if (page == 1) it else (lines + it).distinct() }
                    nextPage = result.value.nextPage
                    message = if (result.freshness.fromCache) "Cached TMDB similar titles" else "TMDB similar titles"
                }
                is TmdbLoadResult.Unavailable -> message = result.failure.safeMessage
            }
            TmdbMoviePanelKind.RECOMMENDED -> when (val result = repository.recommendations(mediaType, tmdbId, page)) {
                is TmdbLoadResult.Available -> {
                    // Same mapping and merge as similar titles, using the recommendations
                    // endpoint.
                    lines = result.value.results.map { it.title to it.overview.orEmpty().take(500) }.let { if (page == 1) it else (lines + it).distinct() }
                    nextPage = result.value.nextPage
                    message = if (result.freshness.fromCache) "Cached TMDB recommendations" else "TMDB recommendations"
                }
                is TmdbLoadResult.Unavailable -> message = result.failure.safeMessage
            }
        }
    }
    val design = Nzb720Design.current
    // Lower-cases the enum name, turns underscores into spaces and capitalises the first letter,
    // so RECOMMENDED becomes "Recommended".
    val panelLabel = kind.name.lowercase().replace('_', ' ').replaceFirstChar { it.titlecase() }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        // The first row depends on the message text. The initial "Loading TMDB…" shows a loading
        // item. An empty fresh result, whose message starts with "TMDB", shows NoTmdbItem. Any
        // other empty case, such as a cached empty page or an error, shows the message itself;
        // otherwise a header is shown. The message is not reset when page changes, so the old
        // header stays while a later page loads.
        when {
            message.startsWith("Loading") -> item { LoadingPanelItem(panelLabel) }
            lines.isEmpty() && message.startsWith("TMDB") -> item { NoTmdbItem() }
            lines.isEmpty() -> item { EmptyPanelItem(message) }
            else -> item { PanelHeaderItem(panelLabel = panelLabel, message = message) }
        }
        items(lines.size) { index -> LineItem(line = lines[index], design = design) }
        // The load-more row appears only while TMDB reports a next page. Its callback sets page,
        // which restarts the effect above.
        nextPage?.let { next -> item { LoadMoreItem(page = page, nextPage = next, onLoadMore = { page = it }) } }
    }
}

/**
 * These accessors only read or write their holder's value. They add no checks and no side effects.
 */
private fun getRadarrTmdbServices(servicesDelegate: State<List<ConfiguredService>>): List<ConfiguredService> {
    return servicesDelegate.value
}

internal fun getRadarrTmdbLines(linesDelegate: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> {
    return linesDelegate.value
}

private fun setRadarrTmdbLines(
    linesDelegate: MutableState<List<Pair<String, String>>>,
    value: List<Pair<String, String>>,
) {
    linesDelegate.value = value
}

internal fun getRadarrTmdbMessage(messageDelegate: MutableState<String?>): String? {
    return messageDelegate.value
}

private fun setRadarrTmdbMessage(messageDelegate: MutableState<String?>, value: String?) {
    messageDelegate.value = value
}

private fun getRadarrTmdbPage(pageDelegate: MutableState<Int>): Int {
    return pageDelegate.value
}

internal fun setRadarrTmdbPage(pageDelegate: MutableState<Int>, value: Int) {
    pageDelegate.value = value
}

private fun getRadarrTmdbNextPage(nextPageDelegate: MutableState<Int?>): Int? {
    return nextPageDelegate.value
}

private fun setRadarrTmdbNextPage(nextPageDelegate: MutableState<Int?>, value: Int?) {
    nextPageDelegate.value = value
}

/**
 * Subtitles panel for an item, using the Bazarr repositories registered
 * for the item's service.
 */
@Composable
fun IntegratedSubtitlesPanel(
    graph: AppGraph,
    item: ItemRef,
    onOpenItem: (ItemRef) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The repository list is looked up once per item. A new item gets a fresh lookup and fresh
    // row, loading, filter and message state.
    val bindings = remember(item) { graph.registry.bazarrSubtitleRepositories(item.serviceId) }
    val scope = rememberCoroutineScope()
    val rows = remember(item) { mutableStateOf<List<SubtitleUiRow>>(emptyList()) }
    val loading = remember(item) { mutableStateOf(true) }
    val language = remember(item) { mutableStateOf("") }
    val forced = remember(item) { mutableStateOf(false) }
    val hi = remember(item) { mutableStateOf(false) }
    val message = remember(item) { mutableStateOf<String?>(null) }
    // Keyed by the item and the number of bindings. The load is launched into the panel's own
    // scope, not the effect's, so a load that has started keeps running if the effect restarts. It
    // ends with the panel's composition.
    LaunchedEffect(item, bindings.size) { loadSubtitlePanel(scope, bindings, item, loading, rows) }
    val design = Nzb720Design.current
    val values = PaddingValues(
        horizontal = design.pageHorizontalPadding,
        vertical = design.pageVerticalPadding,
    )
    val vertical: Arrangement.Vertical = Arrangement.spacedBy(design.sectionSpacing)
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = values,
        reverseLayout = false,
        verticalArrangement = vertical,
    ) {
        subtitleListContent(
            bindings,
            item,
            loading,
            rows,
            design,
            onOpenItem,
            language,
            scope,
            forced,
            hi,
            message,
        )
    }
}

/**
 * These accessors only read or write their holder's value. They add no checks and no side effects.
 */
internal fun getSubtitlesRows(rowsDelegate: MutableState<List<SubtitleUiRow>>): List<SubtitleUiRow> {
    return rowsDelegate.value
}

private fun setSubtitlesRows(rowsDelegate: MutableState<List<SubtitleUiRow>>, value: List<SubtitleUiRow>) {
    rowsDelegate.value = value
}

private fun getSubtitlesLoading(loadingDelegate: MutableState<Boolean>): Boolean {
    return loadingDelegate.value
}

private fun setSubtitlesLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

internal fun getSubtitlesLanguage(languageDelegate: MutableState<String>): String {
    return languageDelegate.value
}

internal fun setSubtitlesLanguage(languageDelegate: MutableState<String>, value: String) {
    languageDelegate.value = value
}

internal fun getSubtitlesForced(forcedDelegate: MutableState<Boolean>): Boolean {
    return forcedDelegate.value
}

internal fun setSubtitlesForced(forcedDelegate: MutableState<Boolean>, value: Boolean) {
    forcedDelegate.value = value
}

internal fun getSubtitlesHearingImpaired(hearingImpairedDelegate: MutableState<Boolean>): Boolean {
    return hearingImpairedDelegate.value
}

internal fun setSubtitlesHearingImpaired(hearingImpairedDelegate: MutableState<Boolean>, value: Boolean) {
    hearingImpairedDelegate.value = value
}

internal fun getSubtitlesMessage(messageDelegate: MutableState<String?>): String? {
    return messageDelegate.value
}

internal fun setSubtitlesMessage(messageDelegate: MutableState<String?>, value: String?) {
    messageDelegate.value = value
}

// Follows the history pages of a movie or episode until there is no next offset,
// then drops duplicate events (by remote id, or by time and summary when it has none).
private suspend fun subtitleHistory(
    ref: ItemRef,
    binding: RegisteredBazarrSubtitleRepository,
): List<BazarrSubtitleHistoryEntry> {
    // Only movies and episodes have history. Other kinds return an empty list without making any
    // request.
    if (ref.kind !in setOf(ItemKind.MOVIE, ItemKind.EPISODE)) return emptyList()
    val seen = mutableSetOf<Int>()
    val out = mutableListOf<BazarrSubtitleHistoryEntry>()
    var offset: Int? = 0
    // Offsets start at 0 and follow nextOffset until it is null; for example 0, then 50, then null
    // makes two requests. An offset that comes back a second time fails the require and ends the
    // loop.
    do {
        val page = requireNotNull(offset)
        require(seen.add(page)) { "Bazarr history continuation repeated" }
        val result = if (ref.kind == ItemKind.MOVIE) {
            // getOrThrow turns a failed page into an exception, so one failed page fails the whole
            // history for this binding.
            binding.repository.movieHistory(ref, page).getOrThrow()
        } else {
            binding.repository.episodeHistory(ref, page).getOrThrow()
        }
        out += result.entries
        offset = result.nextOffset
    } while (offset != null)
    // Entries with a remote event id are deduplicated by that id. Two entries without one are
    // duplicates only when both the time and the summary match.
    return out.distinctBy { it.remoteEventId ?: "${it.eventAt}:${it.summary}" }
}

internal fun loadSubtitlePanel(
    scope: CoroutineScope,
    bindings: List<RegisteredBazarrSubtitleRepository>,
    item: ItemRef,
    loading: MutableState<Boolean>,
    rows: MutableState<List<SubtitleUiRow>>,
) {
    scope.launch {
        loading.value = true
        // Bindings are queried one after another. A failed lookup, or an item kind other than
        // movie, episode, series or season, gives a null value. Series and seasons always get an
        // empty history.
        rows.value = bindings.map { binding ->
            SubtitleUiRow(
                binding = binding,
                value = when (item.kind) {
                    ItemKind.MOVIE -> binding.repository.movie(item).getOrNull()
                    ItemKind.EPISODE -> binding.repository.episode(item).getOrNull()
                    ItemKind.SERIES -> binding.repository.series(item).getOrNull()
                    ItemKind.SEASON -> binding.repository.season(item).getOrNull()
                    else -> null
                },
                // A failed history lookup leaves the row with an empty history.
                history = runCatching { subtitleHistory(item, binding) }.getOrDefault(emptyList()),
            )
        }
        // loading is cleared only after every binding has been queried, so the rows appear all at
        // once.
        loading.value = false
    }
}

private fun LazyListScope.subtitleListContent(
    bindings: List<RegisteredBazarrSubtitleRepository>,
    item: ItemRef,
    loading: MutableState<Boolean>,
    rows: MutableState<List<SubtitleUiRow>>,
    design: NzbThemeProfile,
    onOpenItem: (ItemRef) -> Unit,
    searchLanguage: MutableState<String>,
    scope: CoroutineScope,
    onlyForced: MutableState<Boolean>,
    preferHi: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The loading item appears above any rows kept from an earlier load. The empty-service notice
    // waits until loading has finished.
    if (loading.value) item { LoadingPane() }
    if (!loading.value && bindings.isEmpty()) {
        item {
            EmptyState(
                title = "No subtitles service",
                detail = "Add Bazarr or another subtitle service first.",
            )
        }
    }
    rows.value.forEachIndexed { index, row ->
        item { SubtitleRowItem(design, index, row, onOpenItem) }
    }
    // Search controls only apply to movies and episodes that have at least one row with subtitle data.
    if (item.kind !in setOf(ItemKind.MOVIE, ItemKind.EPISODE)) return
    // Rows are listed first. The search controls follow only for movies and episodes where at
    // least one binding returned subtitle data.
    if (rows.value.none { it.value != null }) return
    item {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
            // The language is free text. It is trimmed when a search starts, and a blank value is
            // sent as null.
            OutlinedTextField(
                value = searchLanguage.value,
                onValueChange = { searchLanguage.value = it },
                label = { Text("Language") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth()) {
                // Each chip flips its own flag. The flags are read only when Search is pressed.
                Box(Modifier.weight(1f)) { ItemChoice("Forced", onlyForced.value) { onlyForced.value = !onlyForced.value } }
                Box(Modifier.weight(1f)) { ItemChoice("HI", preferHi.value) { preferHi.value = !preferHi.value } }
                Button(
                    onClick = {
                        scope.launch {
                            // "Searching…" is shown first and then replaced by the outcome, for
                            // example "Search requested for 1 of 2." on success, or the
                            // exception's message on failure.
                            message.value = "Searching…"
                            message.value = runCatching {
                                SubtitleCommands.searchMissing(
                                    item = item,
                                    language = searchLanguage.value.trim().ifBlank { null },
                                    bindings = bindings,
                                    forced = onlyForced.value,
                                    hearingImpaired = preferHi.value,
                                )
                            }.fold(
                                onSuccess = { "Search requested for ${it.requested} of ${it.total}." },
                                onFailure = { error -> error.message ?: "Could not search." },
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("Search") }
            }
            message.value?.let { Text(it) }
        }
    }
}

/**
 * Lists each track's language, separated by commas. An empty list shows "None".
 */
@Composable
private fun SubtitleFacts(state: BazarrSubtitleState) {
    fun language(items: List<BazarrSubtitleTrack>): String =
        items.joinToString(", ") { it.language }.ifBlank { "None" }

    Text("Available: ${language(state.available)}")
    Text("Missing: ${language(state.missing)}")
}

/**
 * A full-screen column, centred vertically, that shows a headline and a detail line in place of a
 * route whose adapter is missing.
 */
@Composable
private fun IntegrationMessage(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(detail)
    }
}
