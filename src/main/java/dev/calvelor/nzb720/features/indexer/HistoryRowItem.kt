/*
 * Draws one Prowlarr history entry as a card in a lazy list, looking it up by position in the
 * search UI state's history. The entry's succeeded flag (true, false or null) is mapped twice,
 * once to a status tone and once to a text label, and both feed a status badge. A quiet button
 * sends a SearchAgain event carrying the whole entry back through the event callback.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbStatusBadge
import dev.calvelor.nzb720.core.ui.NzbStatusPresentation
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.core.ui.SignalDeckIcons
import dev.calvelor.nzb720.features.shell.RouteRefreshClassification
import dev.calvelor.nzb720.features.shell.routeRefreshClassification

internal class HistoryRowItem(
    private val state: IndexerSearchUiState,
    private val design: NzbThemeProfile,
    private val onEvent: (IndexerUiEvent) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes state.history directly, so index must be within its bounds or the lookup throws.
        val item = state.history[index]
        val status = when (item.succeeded) { true -> NzbStatusTone.HEALTHY; false -> NzbStatusTone.WARNING; null -> NzbStatusTone.NEUTRAL }
        val resultLabel = when (item.succeeded) { true -> "Succeeded"; false -> "Not successful"; null -> "Outcome unknown" }
        NzbCard(
            variant = NzbCardVariant.STANDARD,
            modifier = Modifier.fillMaxWidth()
                .then(if (index == 0) Modifier.testTag(AppDensitySemantics.primaryContent("indexer-workspace-content")) else Modifier),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(design.sectionSpacing)) {
                NzbRegisterHeading(
                    index = index + 1,
                    title = item.title,
                    value = "${item.event} · ${item.indexer ?: "Indexer"}",
                )
                NzbStatusBadge(
                    presentation = NzbStatusPresentation(
                        tone = status, visibleLabel = resultLabel,
                        stateDescription = "Prowlarr history result: $resultLabel",
                        icon = when (status) {
                            NzbStatusTone.HEALTHY -> SignalDeckIcons.statusHealthy
                            NzbStatusTone.WARNING -> SignalDeckIcons.statusWarning
                            else -> SignalDeckIcons.statusInformation
                        },
                    ),
                )
                Text(
                    text = "Stale events cannot be resent because source locators are not retained.",
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                NzbButton(
                    "Search again",
                    onClick = { onEvent(IndexerUiEvent.SearchAgain(item)) },
                    modifier = Modifier.routeRefreshClassification(
                        RouteRefreshClassification.DOMAIN_OPERATION, "indexer-search-again",
                    ),
                    kind = NzbButtonKind.QUIET,
                    icon = SignalDeckIcons.search,
                )
            }
        }
    }
}
