/*
 * Wraps the shared design-system pieces (state panels, notice banner, section heading, inset card)
 * in small composables for the indexer search and summary tabs. Each function only picks a
 * feedback kind, a fixed title or a text style and passes its arguments through, so the look of
 * these tabs is changed in the `core.ui` components, not here. None of them keeps state or calls
 * back; the caller decides when each appears.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbNoticeBanner
import dev.calvelor.nzb720.core.ui.NzbSectionHeading
import dev.calvelor.nzb720.core.ui.NzbStatePanel

/**
 * The search tab's error card; the state's own error text is shown when the route set one.
 */
@Composable
internal fun IndexerErrorPanel(state: IndexerSearchUiState) =
    NzbStatePanel(NzbFeedbackKind.ERROR, "Indexer error", state.error ?: "The indexer did not answer this search.")

/**
 * The outcome of the last send, kept as a notice above the releases.
 */
@Composable
internal fun IndexerSendMessage(message: String) = NzbNoticeBanner { Text(message, style = MaterialTheme.typography.bodyMedium) }

/** Heading of the indexers and statistics tabs. */
@Composable
internal fun SummaryTitle(title: String) = NzbSectionHeading(title)

/** Shown when a summary tab has no rows. */
@Composable
internal fun SummaryEmpty(title: String, empty: String) = NzbStatePanel(NzbFeedbackKind.EMPTY, title, empty)

/** One line of the indexers or statistics tab. */
@Composable
internal fun SummaryRow(value: String) = NzbCard(Modifier.fillMaxWidth(), variant = NzbCardVariant.INSET) {
    // The whole row is one body-medium text, so any label and value must already be joined into
    // `value` by the caller.
    Text(value, style = MaterialTheme.typography.bodyMedium)
}
