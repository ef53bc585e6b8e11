/*
 * Renders the search screen with a fixed state: one Radarr source, the network online, and the
 * given result as the only entry. A new state object is built on each composition from the
 * constructor values. Every callback does nothing, and service toggles go to a shared sink object.
 */
package dev.calvelor.nzb720

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.SearchResult
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.features.search.SearchActionRequest
import dev.calvelor.nzb720.features.search.SearchDestination
import dev.calvelor.nzb720.features.search.SearchNetworkState
import dev.calvelor.nzb720.features.search.SearchScreen
import dev.calvelor.nzb720.features.search.SearchSource
import dev.calvelor.nzb720.features.search.SearchUiState

/**
 * The service id and result are fixed at construction and reused on every composition.
 */
internal class SearchFixtureContent(
    private val serviceId: ServiceId,
    private val result: SearchResult
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(
        safeModifier: Modifier
    ) {
        // The selected id is the same id as the only source's, so that source always
        // shows as selected.
        val state = SearchUiState(
            query = "fixture",
            sources = listOf(
                SearchSource(
                    serviceId = serviceId,
                    label = "Fixture Radarr",
                    kind = ServiceKind.RADARR
                )
            ),
            selectedServiceIds = setOf(serviceId),
            networkState = SearchNetworkState.ONLINE,
            results = listOf(result)
        )
        // Only onToggleServiceId takes a shared object; the rest are inline lambdas. None of them
        // changes state, so the single source stays selected whatever is tapped.
        SearchScreen(
            state = state,
            onQueryChange = {},
            onSubmitSearch = {},
            onToggleServiceId = SearchFixtureServiceIdSink,
            onClearServiceSelection = {},
            onToggleItemKind = { _: ItemKind -> },
            onBack = {},
            onDestinationSelect = { _: SearchDestination -> },
            onActionRequest = { _: SearchActionRequest -> },
            modifier = safeModifier
        )
    }
}
