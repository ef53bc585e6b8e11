package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.ServiceKind
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.features.monitoring.TautulliInsights
import dev.calvelor.nzb720.features.settings.ConfiguredService

// The Tautulli charts surface, which loads insights for the chosen service and lays
// them out in a lazy list.
@Composable
private fun TautulliChartsSurface(
    graph: AppGraph,
    services: List<ConfiguredService>,
) {
    val registered by graph.registry.services.collectAsState()
    val tautulli = services.filter { it.kind == ServiceKind.TAUTULLI }
    var selectedServiceId by remember { mutableStateOf<ServiceId?>(null) }
    var days by remember { mutableIntStateOf(30) }
    var insights by remember { mutableStateOf<TautulliInsights?>(null) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on the id list. A selection that is still present is kept; otherwise the first
    // Tautulli service is picked, or null when there is none.
    LaunchedEffect(tautulli.map { it.serviceId }) {
        if (selectedServiceId !in tautulli.map { it.serviceId }) {
            selectedServiceId = tautulli.firstOrNull()?.serviceId
        }
    }
    // Keyed on the selected service's capabilities too, so the load reruns when the registry
    // reports new capabilities; a new key cancels any load still in flight.
    LaunchedEffect(selectedServiceId, days, registered[selectedServiceId]?.capabilities) {
        val id = selectedServiceId ?: return@LaunchedEffect
        val capabilities = registered[id]?.capabilities.orEmpty()
        val available = capabilities.filter { it.available }.map { it.key }
        // Both keys must be available. An unregistered service yields no capabilities, so it
        // counts as unable to chart.
        val canChart = available.containsAll(setOf("plays-by-date", "home-stats"))
        if (!canChart) {
            insights = null
            message = "Tautulli chart support is unavailable for this connection."
            return@LaunchedEffect
        }
        loading = true
        graph.repositories.loadTautulliInsights(id, days)
            .onSuccess {
                insights = it
                // A success clears the earlier error so it does not linger next to fresh charts.
                message = null
            }
            .onFailure {
                insights = null
                message = "Could not load Tautulli charts."
            }
        loading = false
    }

    val design = Nzb720Design.current
    if (tautulli.isEmpty()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag(AppDensitySemantics.root("explore-playback")),
            contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
            verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
        ) {
            item { ServiceEmptyState("Connect Tautulli", "Playback charts need a configured Tautulli service.", Modifier.testTag("explore-playback-state")) }
        }
        // With no Tautulli service, only the empty state is shown, never the picker.
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag(AppDensitySemantics.root("explore-playback")),
        contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        item { TautulliServicePicker(services = tautulli, selectedServiceId = selectedServiceId, onSelect = { selectedServiceId = it }) }
        item { TautulliDaysControl(days = days, onDaysChange = { days = it }) }
        // The spinner sits above any earlier insights or message, which stay visible until the new
        // result replaces them.
        if (loading) item { LoadingState() }
        message?.let { item { TautulliMessage(it) } }
        insights?.let { value ->
            item { TautulliInsightsSummary(value) }
            item { TautulliInsightsDetail(value) }
        }
    }
}
