/*
 * SearchRoute collects the view model's uiState and hands SearchScreen plain callbacks, so
 * SearchScreen renders from SearchUiState alone. SearchScreen lays everything out in one
 * LazyColumn: the query row, the submit button, source chips, kind chips, banners, the cached
 * results, and then one section for each service in remoteStates. A tap on a result becomes a
 * SearchDestination.Item, and a tap on one of its actions becomes a SearchActionRequest. Both are
 * passed outward unchanged for the shell to handle.
 */
package dev.calvelor.nzb720.features.search

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbActionGroup
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbField
import dev.calvelor.nzb720.core.ui.NzbIconButton
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.core.ui.NzbSectionHeading
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

/** The SEARCH_RESULTS surface (ProductionVisibleSurface); its list carries this density tag. */
private const val SEARCH_DENSITY_SURFACE = "search-results"

/**
 * The search route over [viewModel]: the screen's filters and query go to the view model, opened
 * results and asked-for actions go to the shell, and back is the activity's own back.
 */
@Composable
fun SearchRoute(
    viewModel: SearchViewModel,
    onOpenDestination: (SearchDestination) -> Unit,
    onAction: (SearchActionRequest) -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the route on every new uiState the view model emits.
    val state by viewModel.uiState.collectAsState()
    // With no back-dispatcher owner in the composition this is null, and the close button then
    // does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    SearchScreen(
        state = state,
        onQueryChange = viewModel::onQueryChanged,
        onSubmitSearch = viewModel::submit,
        onToggleServiceId = viewModel::toggleSource,
        onClearServiceSelection = viewModel::selectAllSources,
        onToggleItemKind = viewModel::toggleKind,
        onBack = { backDispatcher?.onBackPressed() },
        onDestinationSelect = onOpenDestination,
        onActionRequest = onAction,
        modifier = modifier,
    )
}

/**
 * Global search: the query, the source and kind filters, then what the local cache found and what
 * each selected service answered live, kept apart so a slow service never hides the cache.
 */
@Composable
fun SearchScreen(
    state: SearchUiState,
    onQueryChange: (String) -> Unit,
    onSubmitSearch: () -> Unit,
    onToggleServiceId: (ServiceId) -> Unit,
    onClearServiceSelection: () -> Unit,
    onToggleItemKind: (ItemKind) -> Unit,
    onBack: () -> Unit,
    onDestinationSelect: (SearchDestination) -> Unit,
    onActionRequest: (SearchActionRequest) -> Unit,
    modifier: Modifier = Modifier,
) {
    val design = Nzb720Design.current
    // Kinds are offered as filters once results show them; a selected kind stays offered so it can
    // be turned off again.
    val kinds = (state.results + state.remoteResults.values.flatten()).mapNotNull { it.item?.kind }.toSet() + state.selectedKinds
    // Disabled sources get no chip, and "All sources" is judged against enabled sources only.
    val enabledSources = state.sources.filter { it.enabled }
    LazyColumn(
        modifier.fillMaxSize().testTag(AppDensitySemantics.root(SEARCH_DENSITY_SURFACE)),
        contentPadding = PaddingValues(horizontal = design.pageHorizontalPadding, vertical = design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NzbIconButton(SignalDeckIcons.close, "Close search", onBack)
                // weight(1f) lets the field take the rest of the row after the close button.
                NzbField(state.query, onQueryChange, "Search titles", Modifier.weight(1f).testTag("search-query"))
            }
        }
        item {
            // A blank query is refused here; the view model refuses it too.
            NzbButton(
                "Search",
                onSubmitSearch,
                Modifier.fillMaxWidth().testTag("search-submit"),
                enabled = state.query.isNotBlank(),
                icon = SignalDeckIcons.search,
                disabledReason = "Enter a title to search for",
            )
        }
        // With no enabled sources the whole source-chip row is left out.
        if (enabledSources.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
                    item {
                        // The chip shows as selected once every enabled source id is in
                        // selectedServiceIds; extra ids from disabled sources do not matter, and
                        // tapping it calls selectAllSources.
                        NzbChip("All sources", state.selectedServiceIds.containsAll(enabledSources.map { it.serviceId }), onClearServiceSelection)
                    }
                    // Keying by service id keeps each chip's identity when sources are added or
                    // removed.
                    items(enabledSources.size, key = { enabledSources[it].serviceId.value }) { index ->
                        val source = enabledSources[index]
                        NzbChip(source.label, source.serviceId in state.selectedServiceIds, { onToggleServiceId(source.serviceId) })
                    }
                }
            }
        }
        if (kinds.isNotEmpty()) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
                    // Sorting gives the chips a fixed order, whatever order the results first
                    // showed the kinds in.
                    val ordered = kinds.sorted()
                    items(ordered.size, key = { ordered[it].name }) { index ->
                        val kind = ordered[index]
                        NzbChip(kind.label(), kind in state.selectedKinds, { onToggleItemKind(kind) })
                    }
                }
            }
        }
        // Only OFFLINE shows the banner; UNKNOWN shows nothing.
        if (state.networkState == SearchNetworkState.OFFLINE) {
            item { NzbBanner(NzbFeedbackKind.OFFLINE, "Offline", "Only the local cache is searched until the device is online.") }
        }
        // hasError covers only the cache search; a failed service is shown by its own section
        // heading through describe.
        if (state.hasError) {
            item { NzbBanner(NzbFeedbackKind.ERROR, "Cache search failed", "The local cache could not be searched.") }
        }
        // The heading also appears while the search runs with no results yet, so the progress line
        // sits under it and reads "0 found" until matches arrive.
        if (state.isSearching || state.results.isNotEmpty()) {
            item { NzbSectionHeading("Cached", "${state.results.size} found in the local cache") }
        }
        if (state.isSearching) item { NzbProgress("Searching the local cache") }
        items(state.results.size) { index ->
            SearchResultCard(state.results[index], "search-cached-result", onDestinationSelect, onActionRequest)
        }
        // Sections follow remoteStates, not sources, so a service only gets a heading once it has
        // a state entry.
        state.remoteStates.forEach { (serviceId, remote) ->
            val label = state.sources.firstOrNull { it.serviceId == serviceId }?.label ?: serviceId.value
            item { NzbSectionHeading(label, remote.describe()) }
            // orEmpty lets a service with a state but no results yet show its heading with no
            // cards.
            val live = state.remoteResults[serviceId].orEmpty()
            items(live.size) { index ->
                SearchResultCard(live[index], "search-live-result", onDestinationSelect, onActionRequest)
            }
        }
    }
}

/** A result: tapping opens its item when it has one; its own actions sit below it. */
@Composable
private fun SearchResultCard(
    result: SearchResult,
    tag: String,
    onDestinationSelect: (SearchDestination) -> Unit,
    onActionRequest: (SearchActionRequest) -> Unit,
) {
    NzbCard(
        Modifier.fillMaxWidth().testTag(tag),
        onClick = result.item?.let { item -> { onDestinationSelect(SearchDestination.Item(item)) } },
    ) {
        Text(result.title, style = MaterialTheme.typography.titleMedium)
        result.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (result.actions.isNotEmpty()) {
            NzbActionGroup {
                // Actions are sorted so their buttons keep a fixed order, and each label comes
                // from the action's name through String.label.
                result.actions.sorted().forEach { action ->
                    NzbButton(action.name.label(), { onActionRequest(SearchActionRequest(result, action)) }, kind = NzbButtonKind.SECONDARY)
                }
            }
        }
    }
}

/**
 * Turns a service's status into its section subtitle; SEARCHING with resultCount 3 reads
 * "Searching live · 3 so far".
 */
private fun RemoteSearchState.describe(): String = when (status) {
    RemoteSearchStatus.IDLE -> "Waiting to search"
    RemoteSearchStatus.SEARCHING -> "Searching live · $resultCount so far"
    RemoteSearchStatus.COMPLETE -> "$resultCount found live"
    RemoteSearchStatus.ERROR -> "The service did not answer"
    RemoteSearchStatus.OFFLINE -> "Offline"
}

/** For example VIRTUAL_MACHINE becomes "Virtual machine". */
private fun String.label() = lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * Kind chips use the same name-to-label conversion as action buttons.
 */
private fun ItemKind.label() = name.label()
