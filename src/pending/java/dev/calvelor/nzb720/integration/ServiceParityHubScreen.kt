package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.features.settings.ConfiguredService

// Hub screen entry point: an optional section picker above the surface of the selected section.
@Composable
fun ServiceParityHubScreen(
    graph: AppGraph,
    entities: List<EntitySnapshot>,
    services: List<ConfiguredService>,
    onOpenItem: (ItemRef) -> Unit,
    modifier: Modifier = Modifier,
    initialSection: ServiceHubSection = ServiceHubSection.REQUESTS,
    showSectionPicker: Boolean = true,
) {
    // Keyed on initialSection, so passing a different initial section resets the user's choice.
    // Plain remember keeps the choice across recompositions but not when the activity is
    // recreated.
    var section by remember(initialSection) { mutableStateOf(initialSection) }
    Column(modifier = modifier.fillMaxSize()) {
        // With the picker hidden, nothing else writes section, so the screen stays on
        // initialSection.
        if (showSectionPicker) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both tabs get the current section and write into the same state, so selecting either
            // one swaps the surface below.
            item {
                RequestsSectionTab(
                    section = section,
                    onChange = { section = it },
                )
            }
            item {
                PlaybackSectionTab(
                    section = section,
                    onChange = { section = it },
                )
            }
        }
        }

        when (section) {
            ServiceHubSection.REQUESTS -> SeerrRequestsSurface(graph, entities, services, onOpenItem)
            ServiceHubSection.PLAYBACK -> TautulliChartsSurface(graph, services)
        }
    }
}
