package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleState
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds the loading, empty, row and search items for one item's subtitles to the enclosing lazy
 * list.
 */
private fun LazyListScope.subtitleListContent(
    bindings: List<ArrBinding>,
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
    if (subtitlesLoadingOf(loading)) item { LoadingPane() }
    // The empty notice waits until loading ends, so it never shows alongside the loading pane.
    if (!subtitlesLoadingOf(loading) && bindings.isEmpty()) {
        item {
            EmptyState(
                title = "No subtitles service",
                detail = "Add Bazarr or another subtitle service first.",
            )
        }
    }
    // Rows are listed even while loading, one list item per row.
    subtitleRowsOf(rows).forEachIndexed { index, row ->
        item { SubtitleRowItem(design, index, row, onOpenItem) }
    }
    // Search controls only apply to movies and episodes that have at least one row with subtitle data.
    if (item.kind !in setOf(ItemKind.MOVIE, ItemKind.EPISODE)) return
    if (subtitleRowsOf(rows).none { it.value != null }) return
    item {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 12.dp)) {
            OutlinedTextField(
                value = searchLanguage.value,
                onValueChange = { searchLanguage.value = it },
                label = { Text("Language") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(Modifier.fillMaxWidth()) {
                ItemChoice("Forced", onlyForced.value) { onlyForced.value = !onlyForced.value }
                ItemChoice("HI", preferHi.value) { preferHi.value = !preferHi.value }
                Button(
                    onClick = {
                        scope.launch {
                            message.value = "Searching…"
                            // The result text replaces "Searching…" once the call finishes. A
                            // thrown error becomes the message instead of escaping the coroutine,
                            // and an error without a message falls back to "Could not search."
                            message.value = runCatching {
                                // Field and toggle values are read when the coroutine runs, not
                                // when the button is composed. A blank or whitespace-only language
                                // is sent as null rather than an empty string.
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

@Composable
private fun SubtitleFacts(state: BazarrSubtitleState) {
    // An empty track list joins to an empty string, so it shows "None".
    fun language(items: List<BazarrSubtitleTrack>): String =
        items.joinToString(", ") { it.language }.ifBlank { "None" }

    Text("Available: ${language(state.available)}")
    Text("Missing: ${language(state.missing)}")
}

@Composable
private fun IntegrationMessage(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    // The title and detail are centred vertically in the whole available area.
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(detail)
    }
}
