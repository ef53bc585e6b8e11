/*
 * Small Compose items that a TMDB panel's list is built from: a loading card, empty and no-data
 * notices, a heading, one card per line, and a load-more button. These items only render what they
 * are given. The next page number goes back to the panel through onLoadMore.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.core.ui.NzbSectionHeading
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

/** The TMDB panel's wait for its first page, naming the panel it loads. */
@Composable
internal fun LoadingPanelItem(panelLabel: String) {
    // The label is lowercased inside the sentence, so "Reviews" reads "Loading TMDB reviews…".
    NzbCard(Modifier.fillMaxWidth()) { NzbProgress("Loading TMDB ${panelLabel.lowercase()}…") }
}

/** A TMDB answer with no titles in it. */
@Composable
internal fun NoTmdbItem() {
    NzbStatePanel(NzbFeedbackKind.EMPTY, "Nothing on TMDB", "TMDB lists nothing for this title yet.")
}

/** A TMDB panel that has no rows to show, with the reason the load gave. */
@Composable
internal fun EmptyPanelItem(message: String) {
    NzbStatePanel(NzbFeedbackKind.EMPTY, "No TMDB data", message)
}

/** The panel's heading over its rows, with where they came from (fresh or cached). */
@Composable
internal fun PanelHeaderItem(panelLabel: String, message: String) {
    NzbSectionHeading(title = panelLabel, text = message)
}

/** One review (author and text) or one title (name and overview). */
@Composable
internal fun LineItem(line: Pair<String, String>, design: NzbThemeProfile) {
    NzbCard(Modifier.fillMaxWidth().testTag("tmdb-line")) {
        Text(line.first, style = MaterialTheme.typography.titleSmall)
        // A blank second part is left out instead of being shown as an empty line.
        if (line.second.isNotBlank()) {
            // Compact telemetry profiles cap the text at four lines instead of eight.
            Text(line.second, style = MaterialTheme.typography.bodySmall, maxLines = if (design.compactTelemetry) 4 else 8)
        }
    }
}

/** Asks for the page after the last one loaded; [onLoadMore] receives that page's number. */
@Composable
internal fun LoadMoreItem(page: Int, nextPage: Int, onLoadMore: (Int) -> Unit) {
    NzbOutlinedButton(onClick = { onLoadMore(nextPage) }, modifier = Modifier.testTag("tmdb-load-more")) {
        // The label names both the page to load and the last page loaded, as in "Load page 3
        // (showing 2)".
        Text("Load page $nextPage (showing $page)")
    }
}
