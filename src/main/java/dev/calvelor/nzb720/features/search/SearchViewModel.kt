/*
 * Drives a search screen by holding one SearchUiState in a StateFlow and filling it from two
 * paths: a local search through the repository, and one remote search per selected service through
 * its ServiceAdapter. The source list and the network state are collected from init. Network
 * changes cancel, mark or restart the remote work. User actions edit the query or filters and,
 * when the query is non-blank, rerun submit, and every state write goes through updateState.
 */
package dev.calvelor.nzb720.features.search

import androidx.lifecycle.ViewModel
import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class SearchViewModel(
    private val searchRepository: SearchRepository,
    serviceAdapters: Set<ServiceAdapter>,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {
    /**
     * If two adapters report the same serviceId, associateBy keeps the last one.
     */
    private val adaptersByServiceId: Map<ServiceId, ServiceAdapter> =
        serviceAdapters.associateBy { it.serviceId }
    /**
     * A SupervisorJob lets a failure in one collector leave the others and the scope running;
     * onCleared cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    private var localSearchJob: Job? = null
    private var remoteSearchJob: Job? = null
    /**
     * This is the last query sent to the remote path; updateNetworkState reruns it when the
     * network comes back online, and clearSearchResults sets it to null.
     */
    private var submittedQuery: SearchQuery? = null
    private var sourceSelectionInitialised = false

    init {
        scope.launch {
            // If the source stream fails, the sources become empty but selectedServiceIds is left
            // as it was.
            searchRepository.observeSources()
                .catch { updateState { it.copy(sources = emptyList()) } }
                .collect { sources ->
                    updateState { current ->
                        val enabledIds = sources.filter { it.enabled }.map { it.serviceId }.toSet()
                        // The first emission selects every enabled source. Later emissions only
                        // keep earlier selections that are still enabled, so a newly enabled
                        // source is not selected automatically.
                        val selected = if (sourceSelectionInitialised) {
                            current.selectedServiceIds.intersect(enabledIds)
                        } else {
                            sourceSelectionInitialised = true
                            enabledIds
                        }
                        current.copy(sources = sources, selectedServiceIds = selected)
                    }
                }
        }
        scope.launch {
            // Any failure of the network stream is treated as UNKNOWN, which cancels remote work.
            searchRepository.observeNetworkState()
                .catch { updateNetworkState(SearchNetworkState.UNKNOWN) }
                .collect { networkState -> updateNetworkState(networkState) }
        }
    }

    /**
     * Typing does not start a search; only a blank query clears the results and the submitted
     * query.
     */
    fun onQueryChanged(query: String) {
        updateState { it.copy(query = query) }
        if (query.isBlank()) {
            clearSearchResults()
        }
    }

    /**
     * Both jobs are cancelled and the results reset before new ones launch, so no page from an
     * older query is merged into the new state. Every selected source starts as IDLE, even one
     * with no adapter.
     */
    fun submit() {
        val trimmedQuery = _uiState.value.query.trim()
        if (trimmedQuery.isEmpty()) {
            clearSearchResults()
            return
        }
        val state = _uiState.value
        val selectedSources = state.selectedServiceIds
        val query = SearchQuery(trimmedQuery, selectedSources, state.selectedKinds)
        submittedQuery = query
        localSearchJob?.cancel()
        remoteSearchJob?.cancel()
        updateState {
            it.copy(
                results = emptyList(),
                remoteResults = emptyMap(),
                remoteStates = selectedSources.associateWith { RemoteSearchState(RemoteSearchStatus.IDLE) },
                isSearching = true,
                hasError = false,
            )
        }
        // Each emission from the local flow replaces results rather than adding to them, and the
        // first emission clears isSearching.
        localSearchJob = scope.launch {
            searchRepository.searchLocal(query)
                .catch { updateState { state -> state.copy(isSearching = false, hasError = true) } }
                .collect { items ->
                    updateState { state -> state.copy(results = deduplicate(items), isSearching = false) }
                }
        }
        startRemoteSearch(query)
    }

    /**
     * The intersect drops ids that are not enabled. For example, with {A} selected and {A,B}
     * enabled, toggling C gives {A,C} ∩ {A,B} = {A}.
     */
    fun toggleSource(serviceId: ServiceId) {
        val enabledIds = _uiState.value.sources.filter { it.enabled }.map { it.serviceId }.toSet()
        val currentSelected = _uiState.value.selectedServiceIds
        val nextSelected = if (currentSelected.contains(serviceId)) {
            currentSelected - serviceId
        } else {
            currentSelected + serviceId
        }.intersect(enabledIds)
        updateState { it.copy(selectedServiceIds = nextSelected) }
        restartIfSubmitted()
    }

    fun selectAllSources() {
        val all = _uiState.value.sources.filter { it.enabled }.map { it.serviceId }.toSet()
        updateState { it.copy(selectedServiceIds = all) }
        restartIfSubmitted()
    }

    /**
     * Kinds are not checked against any list, and an empty set is passed into the query as it is.
     */
    fun toggleKind(kind: ItemKind) {
        val current = _uiState.value.selectedKinds
        val next = if (current.contains(kind)) {
            current - kind
        } else {
            current + kind
        }
        updateState { it.copy(selectedKinds = next) }
        restartIfSubmitted()
    }

    fun clearKinds() {
        updateState { it.copy(selectedKinds = emptySet()) }
        restartIfSubmitted()
    }

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    private fun updateNetworkState(networkState: SearchNetworkState) {
        // This is read before the update, so the ONLINE branch can tell a transition from a
        // repeat.
        val previousNetworkState = _uiState.value.networkState
        updateState { it.copy(networkState = networkState) }

        when (networkState) {
            SearchNetworkState.OFFLINE -> {
                remoteSearchJob?.cancel()
                updateState { state ->
                    state.copy(
                        remoteStates = selectedRemoteServiceIds(state).associateWith {
                            RemoteSearchState(RemoteSearchStatus.OFFLINE)
                        },
                    )
                }
            }

            SearchNetworkState.UNKNOWN -> {
                remoteSearchJob?.cancel()
                updateState { state ->
                    state.copy(
                        remoteStates = selectedRemoteServiceIds(state).associateWith {
                            RemoteSearchState(RemoteSearchStatus.IDLE)
                        },
                    )
                }
            }

            SearchNetworkState.ONLINE -> {
                // Repeated ONLINE emissions do nothing, and only a change into ONLINE reruns the
                // submitted query.
                if (previousNetworkState != SearchNetworkState.ONLINE) {
                    submittedQuery?.let { startRemoteSearch(it) }
                }
            }
        }
    }

    private fun startRemoteSearch(query: SearchQuery) {
        remoteSearchJob?.cancel()
        val state = _uiState.value
        val selectedServices = selectedRemoteServiceIds(state)
        // Without a confirmed connection no job is started, and each selected service that has an
        // adapter shows OFFLINE or IDLE instead.
        if (state.networkState != SearchNetworkState.ONLINE) {
            val status = when (state.networkState) {
                SearchNetworkState.OFFLINE -> RemoteSearchStatus.OFFLINE
                SearchNetworkState.UNKNOWN -> RemoteSearchStatus.IDLE
                SearchNetworkState.ONLINE -> RemoteSearchStatus.IDLE
            }
            updateState {
                it.copy(remoteStates = selectedServices.associateWith { RemoteSearchState(status) })
            }
            return
        }

        // Each adapter runs in its own child of remoteSearchJob, so a single cancel stops them
        // all.
        remoteSearchJob = scope.launch {
            selectedServices
                .mapNotNull { adaptersByServiceId[it] }
                .forEach { adapter ->
                    launch {
                        // The catch sets this flag so that ERROR is not overwritten with COMPLETE
                        // once the flow ends.
                        var failed = false
                        updateRemoteState(adapter.serviceId, RemoteSearchState(RemoteSearchStatus.SEARCHING))
                        adapter.search(query)
                            .catch {
                                failed = true
                                updateRemoteState(adapter.serviceId, RemoteSearchState(RemoteSearchStatus.ERROR))
                            }
                            .collect { page ->
                                if (page.sourceServiceId == adapter.serviceId) {
                                    // Pages tagged with another service are skipped as a whole,
                                    // and within a matching page only results carrying this
                                    // adapter's id are kept.
                                    val pageResults = page.results.filter {
                                        it.sourceServiceId == adapter.serviceId
                                    }
                                    updateState { state ->
                                        val existing = state.remoteResults[adapter.serviceId].orEmpty()
                                        // Pages add up per service. For example, 3 existing
                                        // results plus a page of 2 that has one duplicate gives 4,
                                        // and the status stays SEARCHING with that running count.
                                        val merged = deduplicate(existing + pageResults)
                                        state.copy(
                                            remoteResults = state.remoteResults + (adapter.serviceId to merged),
                                            remoteStates = state.remoteStates + (
                                                adapter.serviceId to RemoteSearchState(
                                                    status = RemoteSearchStatus.SEARCHING,
                                                    resultCount = merged.size,
                                                )
                                                ),
                                        )
                                    }
                                }
                            }
                        // This runs only after the flow completes normally, and the count is read
                        // from the latest state rather than from a local tally.
                        if (!failed) {
                            val count = _uiState.value.remoteResults[adapter.serviceId].orEmpty().size
                            updateRemoteState(
                                adapter.serviceId,
                                RemoteSearchState(
                                    status = RemoteSearchStatus.COMPLETE,
                                    resultCount = count,
                                ),
                            )
                        }
                    }
                }
        }
    }

    /**
     * This checks the typed query, not submittedQuery, so changing a filter after typing without
     * submitting still starts a search.
     */
    private fun restartIfSubmitted() {
        if (_uiState.value.query.isNotBlank()) {
            submit()
        }
    }

    /**
     * Selected ids with no registered adapter are left out of every remote step.
     */
    private fun selectedRemoteServiceIds(state: SearchUiState): Set<ServiceId> =
        state.selectedServiceIds.intersect(adaptersByServiceId.keys)

    /**
     * This also empties remoteStates, unlike submit, which reseeds it with IDLE entries.
     */
    private fun clearSearchResults() {
        submittedQuery = null
        localSearchJob?.cancel()
        remoteSearchJob?.cancel()
        updateState {
            it.copy(
                results = emptyList(),
                remoteResults = emptyMap(),
                remoteStates = emptyMap(),
                isSearching = false,
                hasError = false,
            )
        }
    }

    private fun updateRemoteState(serviceId: ServiceId, remoteState: RemoteSearchState) {
        updateState { state ->
            state.copy(remoteStates = state.remoteStates + (serviceId to remoteState))
        }
    }

    /**
     * The key is serviceId:kind:remoteId when an item is present, otherwise
     * sourceServiceId:title:subtitle. distinctBy keeps the first occurrence, so a result already
     * stored wins over a duplicate in a new page, and the list is then ordered newest first by
     * freshness.
     */
    private fun deduplicate(items: List<SearchResult>): List<SearchResult> =
        items.distinctBy { result ->
            result.item?.let { item -> "${item.serviceId}:${item.kind.name}:${item.remoteId}" }
                ?: "${result.sourceServiceId}:${result.title}:${result.subtitle.orEmpty()}"
        }
            .sortedByDescending { it.freshness }

    /**
     * The state is read, transformed and written back in plain steps rather than with an atomic
     * update.
     */
    private fun updateState(transform: (SearchUiState) -> SearchUiState) {
        _uiState.value = transform(_uiState.value)
    }
}
