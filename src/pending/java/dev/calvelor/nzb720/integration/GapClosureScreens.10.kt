package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.features.settings.ConfiguredService

/**
 * Reading value during composition subscribes the caller, so it recomposes when the service list
 * changes.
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
    // Writing the state's value recomposes every reader of it.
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
    // Looked up once per item and kept across recompositions; a different item triggers a fresh
    // registry lookup.
    val bindings = remember(item) { graph.registry.bazarrSubtitleRepositories(item.serviceId) }
    val scope = rememberCoroutineScope()
    // Every state holder is keyed on item, so switching items resets rows, filters and message
    // instead of carrying them over.
    val rows = remember(item) { mutableStateOf<List<SubtitleUiRow>>(emptyList()) }
    // Starts true so the first frame shows the loading state before the effect has run.
    val loading = remember(item) { mutableStateOf(true) }
    // An empty language is the starting value; the filters start off and the message empty.
    val language = remember(item) { mutableStateOf("") }
    val forced = remember(item) { mutableStateOf(false) }
    val hi = remember(item) { mutableStateOf(false) }
    val message = remember(item) { mutableStateOf<String?>(null) }
    // Restarts the load when the item or the number of bindings changes; the earlier effect is
    // cancelled on restart.
    LaunchedEffect(item, bindings.size) { scope.loadSubtitles(bindings, item, loading, rows) }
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
        // Receives the LazyColumn's own list scope so the helper can add rows directly to this
        // list.
        subtitlesPanelContent(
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
            this,
        )
    }
}

/**
 * Plain accessors over Compose state; reads subscribe and writes recompose like a direct value
 * access.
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
