/*
 * Collects the small composables the library screen is built from: a tab label per surface, empty
 * and notice panels, neutral fact pills, saved-filter rows, the filter strip and the per-item
 * card. The filter strip never changes the filter itself. Each control hands onFilterChanged a
 * transform that copies the current ArrLibraryFilter with one field swapped, and the caller
 * applies it to whatever filter is current. The entry card builds its facts and buttons from the
 * entry and from availableActions. It passes every tap back as the entry through its own callback,
 * leaving navigation and server calls to the caller.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbField
import dev.calvelor.nzb720.core.ui.NzbNoticeBanner
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbStatusPill
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.core.ui.nzbStatusPresentation

/** The tab label of a library surface. */
internal fun label(surface: ArrSurface): String = when (surface) {
    // The when has no else branch, so a new ArrSurface value fails to compile until it gets a
    // label here.
    ArrSurface.LIBRARY -> "Library"
    ArrSurface.CALENDAR -> "Calendar"
    ArrSurface.QUEUE -> "Queue"
    ArrSurface.INTERACTIVE_SEARCH -> "Interactive search"
    ArrSurface.MANAGEMENT -> "Management"
}

@Composable
internal fun EmptyCard(title: String, subtitle: String) {
    // The kind is always EMPTY, and subtitle becomes the panel's message, so this card cannot show
    // an error or offline state.
    NzbStatePanel(kind = NzbFeedbackKind.EMPTY, title = title, message = subtitle)
}

@Composable
internal fun NoticeCard(message: String) {
    // The tag sits on the Text rather than on the banner, so tests find the notice by the node
    // that holds the message.
    NzbNoticeBanner { Text(message, modifier = Modifier.testTag("library-notice")) }
}

/** A neutral pill for a release's facts (quality, language, score). */
@Composable
internal fun StatusPill(text: String) {
    // stateDescription repeats the visible text, so screen readers announce the same fact that is
    // shown.
    NzbStatusPill(nzbStatusPresentation(NzbStatusTone.NEUTRAL, text, stateDescription = text))
}

/** One saved filter: applying it, or deleting it by name. */
@Composable
internal fun SavedFilterActions(
    savedFilter: ArrSavedFilter,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chip applies the filter and the button deletes it, and both callbacks pass through
    // unchanged, so what delete removes is up to the caller.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The chip is never shown as selected, because applying a saved filter is a one-off action
        // and not a state it tracks; its tag comes from the name, so a filter named Movies is
        // tagged library-saved-filter-Movies.
        NzbChip(
            label = savedFilter.name,
            selected = false,
            onClick = onClick,
            modifier = Modifier.testTag("library-saved-filter-${savedFilter.name}"),
        )
        NzbButton(text = "Delete", onClick = onDelete, kind = NzbButtonKind.QUIET)
    }
}

/**
 * The library's filter strip: the search field and the section and service chips always, the
 * rest (availability, sort, grouping, layout, saved filters) while [expanded].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LibraryFilterPanel(
    filter: ArrLibraryFilter,
    availableServices: List<ServiceId>,
    serviceLabels: Map<ServiceId, String>,
    totalCount: Int,
    isSyncing: Boolean,
    expanded: Boolean,
    compactViewport: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    savedFilters: List<ArrSavedFilter>,
    savedFilterName: String,
    onSavedFilterNameChanged: (String) -> Unit,
    onFilterChanged: ((ArrLibraryFilter) -> ArrLibraryFilter) -> Unit,
    onSaveFilter: () -> Unit,
    onApplySavedFilter: (ArrSavedFilter) -> Unit,
    onDeleteSavedFilter: (String) -> Unit,
) {
    val design = Nzb720Design.current
    Column(verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With totalCount 42 and a sync running this reads "42 items · syncing"; weight(1f)
            // takes the spare width so the Filters chip stays at the end of the row.
            Text(
                if (isSyncing) "$totalCount items · syncing" else "$totalCount items",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f).testTag("library-count"),
            )
            // The panel keeps no expanded state of its own: the chip only asks for the opposite
            // value, and nothing changes until the caller passes the new expanded back in.
            NzbChip(
                label = "Filters",
                selected = expanded,
                onClick = { onExpandedChange(!expanded) },
                modifier = Modifier.testTag("library-filters-toggle"),
            )
        }
        // Each keystroke sends a transform that copies only query, so sort, grouping and the other
        // fields set elsewhere survive typing.
        NzbField(
            value = filter.query,
            onValueChange = { query -> onFilterChanged { it.copy(query = query) } },
            label = "Search the library",
            modifier = Modifier.testTag("library-query"),
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Section chips are shown whether or not the panel is expanded.
            FilterStripSectionChips(filter, onFilterChanged).Content()
        }
        // Service chips appear only with two or more services; with zero or one there is nothing
        // to choose between.
        if (availableServices.size > 1) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterStripServiceChips(filter, onFilterChanged, availableServices, serviceLabels).Content()
            }
        }
        // Everything below is composed only while expanded; collapsing hides these chips, but the
        // values they set stay in filter.
        if (expanded) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per availability in declaration order; only the one equal to
                // filter.availability shows as selected.
                ArrAvailabilityFilter.entries.forEach { availability ->
                    NzbChip(
                        label = availability.label,
                        selected = filter.availability == availability,
                        onClick = { onFilterChanged { it.copy(availability = availability) } },
                        modifier = Modifier.testTag("library-availability-${availability.name.lowercase()}"),
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label comes from the constant's name, so a constant named RELEASE_DATE would
                // read "release date".
                ArrLibrarySort.entries.forEach { sort ->
                    NzbChip(
                        label = sort.name.lowercase().replace('_', ' '),
                        selected = filter.sort == sort,
                        onClick = { onFilterChanged { it.copy(sort = sort) } },
                        modifier = Modifier.testTag("library-sort-${sort.name.lowercase()}"),
                    )
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Grouping and layout chips share one FlowRow and wrap together; grouping labels
                // get a "By " prefix.
                ArrLibraryGrouping.entries.forEach { grouping ->
                    NzbChip(
                        label = "By ${grouping.name.lowercase()}",
                        selected = filter.grouping == grouping,
                        onClick = { onFilterChanged { it.copy(grouping = grouping) } },
                        modifier = Modifier.testTag("library-grouping-${grouping.name.lowercase()}"),
                    )
                }
                ArrLibraryLayout.entries.forEach { layout ->
                    NzbChip(
                        label = layout.name.lowercase(),
                        selected = filter.layout == layout,
                        onClick = { onFilterChanged { it.copy(layout = layout) } },
                        modifier = Modifier.testTag("library-layout-${layout.name.lowercase()}"),
                    )
                }
            }
            // compactViewport is forwarded as largeText.
            SavedFilterPanelContent(
                savedFilterName = savedFilterName,
                onSavedFilterNameChanged = onSavedFilterNameChanged,
                onSaveFilter = onSaveFilter,
                savedFilters = savedFilters,
                design = design,
                largeText = compactViewport,
                onApplySavedFilter = onApplySavedFilter,
                onDeleteSavedFilter = onDeleteSavedFilter,
            )
        }
    }
}

/**
 * One library item: poster, title, facts and the actions its service offers. [onCommand] opens
 * the item's server actions; [showRemoteStatus] adds the source when several services mix.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LibraryEntryCard(
    entry: ArrLibraryEntry,
    catalogueNumber: Int,
    availableActions: Set<ActionType>,
    onOpenItem: (ArrLibraryEntry) -> Unit,
    onOpenInteractiveSearch: (ArrLibraryEntry) -> Unit,
    onOpenEdit: (ArrLibraryEntry) -> Unit,
    onCommand: (ArrLibraryEntry) -> Unit,
    loadArtwork: suspend (ArrLibraryEntry) -> ByteArray,
    artworkEpoch: Long,
    modifier: Modifier = Modifier,
    posterPresentation: LibraryPosterPresentation = LibraryPosterPresentation.LIST,
    showRemoteStatus: Boolean = false,
) {
    // The tag sits on a box of its own, as the caller's modifier may carry a tag of its own.
    Box(Modifier.testTag("library-entry-${entry.ref.remoteId.value}")) { NzbCard(
        modifier = modifier.fillMaxWidth(),
        onClick = { onOpenItem(entry) },
        variant = NzbCardVariant.STANDARD,
    ) {
        // The facts are wrapped in a composable lambda so that the same block can sit beside the
        // poster in LIST or under it otherwise, without writing it twice.
        val facts = @Composable {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Zero-padded to three digits: 7 shows as "007", while 1234 keeps all four digits.
                Text("%03d".format(catalogueNumber), style = MaterialTheme.typography.labelSmall)
                Text(entry.title, style = MaterialTheme.typography.titleMedium)
                entry.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    StatusPill(entry.status)
                    // hasFile is a nullable Boolean, and null (unknown) shows no pill rather than
                    // guessing Downloaded or Missing.
                    when (entry.hasFile) {
                        true -> StatusPill("Downloaded")
                        false -> StatusPill("Missing")
                        null -> Unit
                    }
                    // Only an explicit false shows Unmonitored; true and null show nothing.
                    if (entry.monitored == false) StatusPill("Unmonitored")
                    entry.quality?.let { StatusPill(it) }
                    // The source pill is shown only when the caller asks for it with
                    // showRemoteStatus.
                    if (showRemoteStatus) StatusPill(entry.sourceLabel)
                }
            }
        }
        // LIST puts the poster to the left of the facts in a Row; any other presentation places
        // the poster and then the facts directly in the card's content.
        if (posterPresentation == LibraryPosterPresentation.LIST) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LibraryPoster(entry, artworkEpoch, loadArtwork, presentation = posterPresentation)
                facts()
            }
        } else {
            LibraryPoster(entry, artworkEpoch, loadArtwork, presentation = posterPresentation)
            facts()
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Interactive search is offered only when the entry's service allows GRAB, and Edit
            // only when it allows EDIT.
            if (ActionType.GRAB in availableActions) {
                NzbButton(
                    text = "Interactive search",
                    onClick = { onOpenInteractiveSearch(entry) },
                    kind = NzbButtonKind.QUIET,
                    modifier = Modifier.testTag("library-interactive-${entry.ref.remoteId.value}"),
                )
            }
            if (ActionType.EDIT in availableActions) {
                NzbButton(
                    text = "Edit",
                    onClick = { onOpenEdit(entry) },
                    kind = NzbButtonKind.QUIET,
                    modifier = Modifier.testTag("library-edit-${entry.ref.remoteId.value}"),
                )
            }
            // Actions is always shown, whatever availableActions holds, and hands the entry to
            // onCommand.
            NzbButton(
                text = "Actions",
                onClick = { onCommand(entry) },
                kind = NzbButtonKind.QUIET,
                modifier = Modifier.testTag("library-actions-${entry.ref.remoteId.value}"),
            )
        }
    } }
}
