/*
 * Renders the legacy TV library as one lazy list: a loading spinner, notice banners, an add form
 * the user can open and close, and one card per series. Data comes in through LegacyTvUiState, and
 * every user action leaves through the single onEvent callback as a LegacyTvUiEvent. The screen
 * itself never changes series data. Each form keeps its raw text in remembered Compose state and
 * turns it into a draft only when its button is pressed. Optional inputs appear only when the
 * capabilities advertise them, so with null capabilities none of them show, and buttons are
 * disabled while state.loading is true.
 */
package dev.calvelor.nzb720.features.legacytv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbActionGroup
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbNoticeBanner
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbPrimaryButton
import dev.calvelor.nzb720.core.ui.NzbProgressIndicator
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.service.legacytv.LegacyTvAddDraft
import dev.calvelor.nzb720.service.legacytv.LegacyTvCapabilities
import dev.calvelor.nzb720.service.legacytv.LegacyTvEditDraft
import dev.calvelor.nzb720.service.legacytv.LegacyTvFieldType
import dev.calvelor.nzb720.service.legacytv.LegacyTvFieldValue

/**
 * Surface name passed to AppDensitySemantics.root to build the test tag on the list root.
 */
private const val LEGACY_TV_DENSITY_SURFACE = "legacy-tv-content"

@Composable
internal fun LegacyTvLibraryScreen(
    state: LegacyTvUiState,
    onEvent: (LegacyTvUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept with remember rather than in LegacyTvUiState, so the open or closed form survives
    // recomposition but is lost when the screen leaves the composition.
    var formOpen by remember { mutableStateOf(false) }
    val spacing = Nzb720Design.current
    Column(modifier.fillMaxSize()) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .testTag(AppDensitySemantics.root(LEGACY_TV_DENSITY_SURFACE)),
            contentPadding = PaddingValues(
                horizontal = spacing.pageHorizontalPadding,
                vertical = spacing.pageVerticalPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.sectionSpacing),
        ) {
            // The spinner shows only on a load with no rows yet; a refresh over existing rows
            // keeps the list visible and only disables the buttons.
            if (state.loading && state.series.isEmpty()) {
                item { NzbProgressIndicator(Modifier.fillMaxWidth()) }
            }
            // A non-null error message wins; offline with no error falls back to the generic
            // unavailable text.
            if (state.offline || state.error != null) {
                item {
                    NzbNoticeBanner {
                        Text(
                            state.error ?: "SickRage/Medusa is temporarily unavailable.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            state.queuedNotice?.let { notice ->
                item {
                    NzbNoticeBanner {
                        Text(notice, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            item {
                NzbTextButton(
                    { formOpen = !formOpen },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text(if (formOpen) "Close add form" else "Add series") }
            }
            // Closing the form removes this item from composition, which discards the form's
            // remembered inputs, so reopening starts with blank fields.
            if (formOpen) {
                item { LegacyTvAddForm(state.capabilities, !state.loading, onEvent) }
            }
            // Requiring capabilities keeps the empty message hidden until capabilities are known,
            // so an initial load with no data shows only the spinner.
            if (state.series.isEmpty() && state.capabilities != null) {
                item {
                    Text(
                        "No shows are monitored yet.",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // Keying by id keeps each card's remembered inputs attached to its series when the
            // list reorders; the lazy list requires these keys to be unique.
            items(state.series.size, key = { state.series[it].id.value }) { index ->
                val show = state.series[index]
                LegacyTvSeriesCard(
                    register = index,
                    series = show,
                    capabilities = state.capabilities,
                    enabled = !state.loading,
                    onEvent = onEvent,
                )
            }
        }
    }
}

@Composable
private fun LegacyTvAddForm(
    capabilities: LegacyTvCapabilities?,
    enabled: Boolean,
    onEvent: (LegacyTvUiEvent) -> Unit,
) {
    // The form keeps every input as a raw string and converts them only at submit time.
    var tvdbId by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var quality by remember { mutableStateOf("") }
    var archiveQuality by remember { mutableStateOf("") }
    var language by remember { mutableStateOf("") }
    NzbCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NzbRegisterHeading(1, "Add series")
            Text(
                "The server queues the add. This screen never emulates unsupported path, language, or profile changes locally.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Non-digits are stripped as the user types, so pasting "12a3" leaves "123".
            NzbOutlinedTextField(
                tvdbId,
                { tvdbId = it.filter(Char::isDigit) },
                Modifier.fillMaxWidth().semantics { contentDescription = "TVDB identifier" },
                label = { Text("TVDB") },
                singleLine = true,
            )
            // Each optional field appears only when the server advertises it, checked under
            // several alias names; a hidden field stays blank and is sent as null.
            if (capabilities?.supportsAddField("location") == true) {
                NzbOutlinedTextField(
                    location,
                    { location = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Location on server") },
                    singleLine = true,
                )
            }
            if (capabilities?.supportsAnyAddField("initial_quality", "initial", "quality") == true) {
                NzbOutlinedTextField(
                    quality,
                    { quality = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Initial quality") },
                    singleLine = true,
                )
            }
            if (capabilities?.supportsAnyAddField("archive_quality", "archive") == true) {
                NzbOutlinedTextField(
                    archiveQuality,
                    { archiveQuality = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Archive quality") },
                    singleLine = true,
                )
            }
            if (capabilities?.supportsAnyAddField("language", "lang") == true) {
                NzbOutlinedTextField(
                    language,
                    { language = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Language") },
                    singleLine = true,
                )
            }
            // Add is enabled only when the TVDB text parses to a positive Long, so "0", empty text
            // or more than 19 digits keep it disabled; the inputs are not cleared after an add.
            NzbPrimaryButton(
                {
                    // The id is re-stringified from the parsed Long, which drops leading zeros, so
                    // "007" is sent as "7".
                    tvdbId.toLongOrNull()?.let {
                        onEvent(
                            LegacyTvUiEvent.Add(
                                LegacyTvAddDraft(
                                    it.toString(),
                                    location.ifBlank { null },
                                    quality.ifBlank { null },
                                    archiveQuality.ifBlank { null },
                                    language = language.ifBlank { null },
                                ),
                            ),
                        )
                    }
                },
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = enabled && tvdbId.toLongOrNull()?.let { it > 0 } == true,
            ) { Text("Add") }
        }
    }
}

@Composable
private fun LegacyTvSeriesCard(
    register: Int,
    series: LegacyTvSeriesRow,
    capabilities: LegacyTvCapabilities?,
    enabled: Boolean,
    onEvent: (LegacyTvUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The inputs are keyed on the series id, so a card slot reused for another series starts empty
    // instead of showing the previous show's text.
    var selectedQuality by remember(series.id.value) { mutableStateOf("") }
    var season by remember(series.id.value) { mutableStateOf("") }
    var episode by remember(series.id.value) { mutableStateOf("") }
    // The edit map is also keyed on the advertised field set, so a change in capabilities clears
    // any values already typed.
    var editValues by remember(series.id.value, capabilities?.editableFields) {
        mutableStateOf(mapOf<String, String>())
    }
    NzbCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NzbRegisterHeading(register, series.title)
            Text(
                if (series.paused) "Unmonitored / paused" else "Monitored",
                style = MaterialTheme.typography.bodySmall,
            )
            // The button sends the inverse of the current paused flag; the label reflects the
            // server state, not a local toggle.
            if (capabilities?.supportsPause == true) {
                NzbOutlinedButton(
                    { onEvent(LegacyTvUiEvent.SetPaused(series.id, !series.paused)) },
                    enabled = enabled,
                ) {
                    Text(if (series.paused) "Resume series" else "Pause series")
                }
            }
            // The profile text is capped at 80 characters while typing and is sent trimmed; the
            // button stays disabled while the text is blank.
            if (capabilities?.supportsQuality == true) {
                NzbOutlinedTextField(
                    selectedQuality,
                    { selectedQuality = it.take(80) },
                    label = { Text("Quality profile") },
                    singleLine = true,
                )
                NzbOutlinedButton(
                    {
                        onEvent(
                            LegacyTvUiEvent.SetQuality(
                                series.id,
                                selectedQuality.trim(),
                            ),
                        )
                    },
                    enabled = enabled && selectedQuality.isNotBlank(),
                ) { Text("Set quality") }
            }
            // The remaining per-series actions share the same capabilities and loading gate.
            NzbActionGroup {
                LegacyTvSeriesActions(capabilities, onEvent, series, enabled)
            }
            // Fields are listed in sorted name order so their order is stable across
            // recompositions; each value is capped at 160 characters.
            if (capabilities?.editableFields?.isNotEmpty() == true) {
                Text("SickRage V2 advertised edit fields", style = MaterialTheme.typography.titleSmall)
                capabilities.editableFields.sorted().forEach { field ->
                    val value = editValues[field].orEmpty()
                    NzbOutlinedTextField(
                        value,
                        { editValues = editValues + (field to it.take(160)) },
                        Modifier.fillMaxWidth(),
                        label = { Text(field) },
                        singleLine = true,
                    )
                }
                NzbPrimaryButton(
                    {
                        // Submitting needs a numeric series id. Blank entries are dropped, and
                        // every other entry is converted by its advertised type. A value that
                        // fails to convert is silently omitted: BOOLEAN accepts only exact "true"
                        // or "false" (so "yes" or "True" is dropped), and NUMBER drops "12x". If
                        // every entry fails, the event still fires with an empty draft.
                        series.id.value.toLongOrNull()?.let { seriesId ->
                            val values = editValues
                                .filterValues { it.isNotBlank() }
                                .mapNotNull { (name, text) ->
                                    when (capabilities.editableFieldType(name)) {
                                        LegacyTvFieldType.BOOLEAN ->
                                            text.toBooleanStrictOrNull()?.let(LegacyTvFieldValue::Flag)
                                        LegacyTvFieldType.NUMBER ->
                                            text.toLongOrNull()?.let(LegacyTvFieldValue::Number)
                                        // Text values are passed through untrimmed.
                                        LegacyTvFieldType.TEXT -> text.let(LegacyTvFieldValue::Text)
                                    }?.let { name to it }
                                }.toMap()
                            // Unlike the other series events, Edit carries the parsed Long id
                            // together with the series provider.
                            onEvent(LegacyTvUiEvent.Edit(seriesId, series.provider, LegacyTvEditDraft(values)))
                        }
                    },
                    enabled = enabled &&
                        series.id.value.toLongOrNull() != null &&
                        editValues.values.any(String::isNotBlank),
                ) { Text("Update advertised fields") }
            }
            // Season and episode keep digits only, capped at two characters, so "S3" becomes "3".
            if (capabilities?.supportsEpisodeSearch == true) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NzbOutlinedTextField(
                        season,
                        { season = it.filter(Char::isDigit).take(2) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Season") },
                        singleLine = true,
                    )
                    NzbOutlinedTextField(
                        episode,
                        { episode = it.filter(Char::isDigit).take(2) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Episode") },
                        singleLine = true,
                    )
                }
                // After that filtering, any non-empty input parses into 0..99, so the range check
                // only requires both fields to be non-empty; "00" parses as 0 and is accepted.
                NzbPrimaryButton(
                    {
                        // Both numbers must parse before the search is raised; the event carries
                        // the series id, provider, season and episode.
                        season.toIntOrNull()?.let { s ->
                            episode.toIntOrNull()?.let { e ->
                                onEvent(LegacyTvUiEvent.SearchEpisode(series.id, series.provider, s, e))
                            }
                        }
                    },
                    enabled = enabled &&
                        season.toIntOrNull() in 0..99 &&
                        episode.toIntOrNull() in 0..99,
                ) { Text("Search episode") }
            }
        }
    }
}
