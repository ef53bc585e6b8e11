/*
 * Shows the Arr library: the route collects the view model's state, registers the header refresh
 * with the shell, and wires each view-model method into the screen. The screen shows one thing
 * below the surface tabs and notices: the editor sheet while the state holds an editor, else a
 * command sheet for an entry chosen locally, else the selected surface. Item commands leave
 * through `onCommand`, and server resource edits through `ArrManagementActions`. Every list uses
 * stable string keys built from refs or server ids, so rows keep their identity when the state
 * changes.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbPopupSheet
import dev.calvelor.nzb720.core.ui.NzbField
import dev.calvelor.nzb720.core.ui.NzbLinearProgressIndicator
import dev.calvelor.nzb720.core.ui.NzbSectionHeading
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The LIBRARY route: the view model's state on [ArrLibraryScreen], its refresh in the deck header,
 * and the commands handed to the shell through [onCommand].
 */
@Composable
internal fun ArrLibraryRoute(
    viewModel: ArrLibraryViewModel,
    onOpenItem: (ItemRef) -> Unit,
    onCommand: (ArrUiCommand) -> Unit,
    routeChromeController: RouteChromeController,
    routeChromeOwner: String,
) {
    // Every new state from the view model recomposes the route and so rebuilds both the header
    // visual and the screen.
    val state by viewModel.state.collectAsState()
    // A library refresh and a management load count alike, so either one shows the header as
    // running and disables its refresh button.
    val running = state.isRefreshing || state.management.isLoading
    // The key and subject follow the surface, e.g. CALENDAR gives the key "library-calendar", so
    // each surface gets its own refresh identity in the header.
    RouteChromeRegistration(
        controller = routeChromeController,
        ownerToken = routeChromeOwner,
        visual = RouteChromeVisual(
            refresh = RouteRefreshVisual(
                key = "library-${state.surface.name.lowercase()}",
                subject = label(state.surface).lowercase(),
                phase = when {
                    // Running is checked first, so a failure left over from the last refresh is
                    // hidden while a new one is under way; ERROR shows only once idle.
                    running -> RouteRefreshPhase.RUNNING
                    state.refreshFailure != null -> RouteRefreshPhase.ERROR
                    else -> RouteRefreshPhase.IDLE
                },
                enabled = !running,
                disabledReason = if (running) "Refreshing" else null,
            ),
        ),
        onRefresh = viewModel::refresh,
    )
    // `commandForEditor()` may return null, in which case submitting sends nothing. The artwork
    // loader throws an IllegalStateException naming the title when the view model has no artwork,
    // so callers of `loadArtwork` see a failure rather than null.
    ArrLibraryScreen(
        state = state,
        onSelectSurface = viewModel::selectSurface,
        onFilterChanged = viewModel::updateFilter,
        onSaveFilter = viewModel::saveActiveFilter,
        onApplySavedFilter = viewModel::applySavedFilter,
        onDeleteSavedFilter = viewModel::deleteSavedFilter,
        onOpenItem = { onOpenItem(it.ref) },
        onOpenInteractiveSearch = viewModel::openInteractiveSearch,
        onOpenEdit = viewModel::openEdit,
        onOpenAdd = viewModel::openAdd,
        onDraftChanged = viewModel::updateDraft,
        onDismissEditor = viewModel::dismissEditor,
        onSubmitEditor = { viewModel.commandForEditor()?.let(onCommand) },
        onToggleReleaseQuality = viewModel::toggleReleaseQuality,
        onCommand = onCommand,
        loadArtwork = { entry -> viewModel.loadArtwork(entry) ?: error("No artwork for ${entry.title}") },
        management = ArrManagementActions(
            selectService = viewModel::selectManagementService,
            createTag = viewModel::createTag,
            renameTag = viewModel::renameTag,
            deleteTag = viewModel::deleteTag,
            bulkUpdateMovieTags = viewModel::bulkUpdateMovieTags,
            updateQualityProfile = viewModel::updateQualityProfile,
            updateMetadataProfile = viewModel::updateMetadataProfile,
            updateLanguageProfile = viewModel::updateLanguageProfile,
            createCustomFormat = viewModel::createCustomFormat,
            renameCustomFormat = viewModel::renameCustomFormat,
            deleteCustomFormat = viewModel::deleteCustomFormat,
            createRootFolder = viewModel::createRootFolder,
            updateRootFolder = viewModel::updateRootFolder,
            deleteRootFolder = viewModel::deleteRootFolder,
            deleteBlocklistItem = viewModel::deleteBlocklistItem,
            createCollection = viewModel::createCollection,
            setCollectionMonitored = viewModel::setCollectionMonitored,
            deleteCollection = viewModel::deleteCollection,
        ),
    )
}

/** The library's five surfaces under one tab row; the editor and an item's server actions take their place while open. */
@Composable
internal fun ArrLibraryScreen(
    state: ArrLibraryUiState,
    onSelectSurface: (ArrSurface) -> Unit,
    onFilterChanged: ((ArrLibraryFilter) -> ArrLibraryFilter) -> Unit,
    onSaveFilter: (String) -> Unit,
    onApplySavedFilter: (ArrSavedFilter) -> Unit,
    onDeleteSavedFilter: (String) -> Unit,
    onOpenItem: (ArrLibraryEntry) -> Unit,
    onOpenInteractiveSearch: (ArrLibraryEntry) -> Unit,
    onOpenEdit: (ArrLibraryEntry) -> Unit,
    onOpenAdd: (ServiceId, ItemKind) -> Unit,
    onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,
    onDismissEditor: () -> Unit,
    onSubmitEditor: () -> Unit,
    onToggleReleaseQuality: (String) -> Unit,
    onCommand: (ArrUiCommand) -> Unit,
    loadArtwork: suspend (ArrLibraryEntry) -> ByteArray,
    management: ArrManagementActions,
    modifier: Modifier = Modifier,
) {
    // Design tokens supply the page gutter used for the notices and by the command sheet's
    // actions.
    val design = Nzb720Design.current
    // Plain `remember`, unlike the saveable fields of the surfaces, so an open command sheet lasts
    // only while this composition does.
    val commandEntry = remember { mutableStateOf<ArrLibraryEntry?>(null) }
    Column(modifier.fillMaxSize().testTag("library-screen"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tabs helper returns a composable lambda, which is invoked here straight away.
        LibrarySurfaceTabsContent(design, compactViewport = false, selected = state.surface, onSurfaceSelected = onSelectSurface)()
        Column(Modifier.fillMaxWidth().padding(horizontal = design.spacing.pageGutter), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The refresh failure is dropped when it equals the message, so the same text never
            // shows twice; e.g. both "Timeout" gives one card, and null values give none.
            listOfNotNull(state.message, state.refreshFailure.takeIf { it != state.message }).forEach { NoticeCard(it) }
        }
        // Copied into locals so the `when` below can smart-cast them from nullable state.
        val editor = state.editor
        val entry = commandEntry.value
        // The editor outranks the command sheet, which outranks the surfaces; opening the editor
        // while a command sheet is set hides the sheet until the editor closes.
        when {
            editor != null -> ArrEditorSheet(editor, onDraftChanged, onDismissEditor, onSubmitEditor)
            // Actions are looked up by the entry's service; a service with no entry in the map
            // gives an empty set. Dismissing clears `commandEntry`, which brings the surface back.
            entry != null -> ArrEntryCommandsSheet(entry, state.availableActions[entry.ref.serviceId].orEmpty(), onCommand) {
                commandEntry.value = null
            }
            else -> when (state.surface) {
                // Only the library surface can open the command sheet: its callback stores the
                // chosen entry in `commandEntry`.
                ArrSurface.LIBRARY -> LibrarySurface(
                    state, onFilterChanged, onSaveFilter, onApplySavedFilter, onDeleteSavedFilter, onOpenItem,
                    onOpenInteractiveSearch, onOpenEdit, onOpenAdd, { commandEntry.value = it }, loadArtwork,
                )
                ArrSurface.CALENDAR -> CalendarSurface(state, onOpenItem)
                ArrSurface.QUEUE -> QueueSurface(state, onCommand)
                ArrSurface.INTERACTIVE_SEARCH -> InteractiveSearchSurface(state, onToggleReleaseQuality, onCommand)
                ArrSurface.MANAGEMENT -> ManagementSurface(state, management)
            }
        }
    }
}

/** Groups by the filter's grouping, in first-seen order; NONE gives one group without a heading. */
private fun groupEntries(entries: List<ArrLibraryEntry>, grouping: ArrLibraryGrouping): List<Pair<String?, List<ArrLibraryEntry>>> =
    when (grouping) {
        // One group with a null heading, which the grid renders with no header item.
        ArrLibraryGrouping.NONE -> listOf(null to entries)
        // `groupBy` keeps keys in the order they first appear, so groups follow the entries'
        // current sort.
        ArrLibraryGrouping.SOURCE -> entries.groupBy { it.sourceLabel }.toList()
        // Years are taken from `airDate` in UTC, so an entry is grouped by its UTC year; entries
        // with no `airDate` all land in "Unknown year".
        ArrLibraryGrouping.YEAR -> entries.groupBy { it.airDate?.atOffset(ZoneOffset.UTC)?.year?.toString() ?: "Unknown year" }.toList()
        ArrLibraryGrouping.STATUS -> entries.groupBy { it.status }.toList()
    }

/**
 * Puts filters, add buttons, notices, group headers and entries into one lazy grid; every item
 * except the entries spans the full row, so only entries share a row in grid layout.
 */
@Composable
private fun LibrarySurface(
    state: ArrLibraryUiState,
    onFilterChanged: ((ArrLibraryFilter) -> ArrLibraryFilter) -> Unit,
    onSaveFilter: (String) -> Unit,
    onApplySavedFilter: (ArrSavedFilter) -> Unit,
    onDeleteSavedFilter: (String) -> Unit,
    onOpenItem: (ArrLibraryEntry) -> Unit,
    onOpenInteractiveSearch: (ArrLibraryEntry) -> Unit,
    onOpenEdit: (ArrLibraryEntry) -> Unit,
    onOpenAdd: (ServiceId, ItemKind) -> Unit,
    onOpenCommands: (ArrLibraryEntry) -> Unit,
    loadArtwork: suspend (ArrLibraryEntry) -> ByteArray,
) {
    val design = Nzb720Design.current
    // Saveable, so whether the filter panel is open and the half-typed saved-filter name both
    // survive recreation of the screen.
    val filtersExpanded = rememberSaveable { mutableStateOf(false) }
    val savedFilterName = rememberSaveable { mutableStateOf("") }
    // GRID gives adaptive columns of at least 160dp with card posters; any other layout gives one
    // column with list rows.
    val grid = state.filter.layout == ArrLibraryLayout.GRID
    val presentation = if (grid) LibraryPosterPresentation.CARD else LibraryPosterPresentation.LIST
    LazyVerticalGrid(
        columns = if (grid) GridCells.Adaptive(160.dp) else GridCells.Fixed(1),
        modifier = Modifier.fillMaxSize().testTag("library-grid"),
        contentPadding = PaddingValues(horizontal = design.spacing.pageGutter, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "filters", span = { GridItemSpan(maxLineSpan) }) {
            LibrarySurfaceFilterPanel(
                state = state,
                compactViewport = false,
                filtersExpandedState = filtersExpanded,
                savedFilterNameState = savedFilterName,
                onFilterChanged = onFilterChanged,
                onSaveFilter = onSaveFilter,
                onApplySavedFilter = onApplySavedFilter,
                onDeleteSavedFilter = onDeleteSavedFilter,
            )
        }
        // One add button per service whose addable kind matches the section's item kind; services
        // that add another kind get no button here.
        state.addableKinds.filterValues { it == state.filter.section.itemKind }.keys.forEach { serviceId ->
            item(key = "add-${serviceId.value}", span = { GridItemSpan(maxLineSpan) }) {
                AddButtonItem(state, onOpenAdd, serviceId.value)(this)
            }
        }
        // `isLibraryOnline` is nullable, so the offline notice shows only on an explicit false;
        // null shows nothing.
        if (state.isLibraryOnline == false) {
            item(key = "offline", span = { GridItemSpan(maxLineSpan) }) { NoticeCardItem("Offline: this is the library as last synced.")(this) }
        }
        // The empty card sits beside, not instead of, the group loop; with no entries NONE still
        // yields one group that adds zero items.
        if (state.entries.isEmpty()) {
            item(key = "empty", span = { GridItemSpan(maxLineSpan) }) { EmptyCardItem(state)(this) }
        }
        // Running catalogue number across groups: groups of 3 and 2 entries number from 1 and from
        // 4.
        var firstNumber = 1
        groupEntries(state.entries, state.filter.grouping).forEachIndexed { groupIndex, (group, entries) ->
            if (group != null) {
                // Heading labels come from `groupBy` keys, so they are distinct and each header
                // key is unique.
                item(key = "group-$group", span = { GridItemSpan(maxLineSpan) }) {
                    LibrarySurfaceGroupHeader(groupIndex, group, state, entries)
                }
            }
            // The helper returns a composable taking the item scope and an index into this group's
            // entries; numbering starts at `firstNumber`.
            val content = IndexedItemContent(
                items = entries,
                firstCatalogueNumber = firstNumber,
                state = state,
                onOpenItem = onOpenItem,
                onOpenInteractiveSearch = onOpenInteractiveSearch,
                onOpenEdit = onOpenEdit,
                onCommand = onOpenCommands,
                loadArtwork = loadArtwork,
                posterPresentation = presentation,
            )
            // Keys come from the entry's ref, so a row keeps its state when filtering or
            // regrouping moves it.
            items(count = entries.size, key = { index -> "entry-${entries[index].ref}" }) { index -> content(this, index) }
            // Advanced after the group's items so the next group's numbering carries on from this
            // one.
            firstNumber += entries.size
        }
    }
}

/**
 * Weekday, day, short month and year, formatted in UTC; the zone is needed because the calendar's
 * start times are formatted as instants.
 */
private val dayFormat = DateTimeFormatter.ofPattern("EEE d MMM yyyy").withZone(ZoneOffset.UTC)

/**
 * One tappable card per calendar item; a tap opens the item's library entry.
 */
@Composable
private fun CalendarSurface(state: ArrLibraryUiState, onOpenItem: (ArrLibraryEntry) -> Unit) {
    // The notice shows only when nothing is scheduled; the list still builds, with no items.
    SurfaceList(if (state.calendar.isEmpty()) "No releases are scheduled." else null) {
        items(state.calendar, key = { "calendar-${it.entry.ref}" }) { item ->
            NzbCard(Modifier.fillMaxWidth().testTag("library-calendar-${item.entry.ref.remoteId.value}"), onClick = { onOpenItem(item.entry) }) {
                Text(dayFormat.format(item.startsAt), style = MaterialTheme.typography.labelMedium)
                Text(item.entry.title, style = MaterialTheme.typography.titleMedium)
                // Null parts are dropped before joining, so with neither an episode code nor a
                // source the line is empty.
                Text(listOfNotNull(item.episodeCode, item.entry.sourceLabel).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Lists queue items with their status line, an optional progress bar and the Grab and Remove
 * buttons the item's service offers.
 */
@Composable
private fun QueueSurface(state: ArrLibraryUiState, onCommand: (ArrUiCommand) -> Unit) {
    // Same empty-notice pattern as the calendar.
    SurfaceList(if (state.queue.isEmpty()) "The queue is empty." else null) {
        items(state.queue, key = { "queue-${it.ref}" }) { item ->
            val actions = state.availableQueueActions[item.ref.serviceId].orEmpty()
            NzbCard(Modifier.fillMaxWidth().testTag("library-queue-${item.ref.remoteId.value}")) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(item.status, item.quality, item.source, item.eta).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The bar appears only when the item reports a progress value.
                item.progress?.let { progress -> NzbLinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth()) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Grab and Remove each need their own action type; with neither, the row stays
                    // empty.
                    if (ActionType.GRAB in actions) {
                        NzbButton(
                            text = "Grab",
                            onClick = { onCommand(ArrUiCommand.GrabQueueItem(item.ref.serviceId, item.ref)) },
                            kind = NzbButtonKind.SECONDARY,
                        )
                    }
                    if (ActionType.DELETE in actions) {
                        NzbButton(
                            text = "Remove",
                            onClick = { onCommand(ArrUiCommand.RemoveQueueItem(item.ref.serviceId, item.ref)) },
                            kind = NzbButtonKind.DESTRUCTIVE,
                            modifier = Modifier.testTag("library-queue-remove-${item.ref.remoteId.value}"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the releases found for the interactive-search target, quality chips that filter them, and
 * a grab button per release.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InteractiveSearchSurface(
    state: ArrLibraryUiState,
    onToggleReleaseQuality: (String) -> Unit,
    onCommand: (ArrUiCommand) -> Unit,
) {
    val target = state.interactiveTarget
    // Chip qualities in first-seen order; releases without a quality add no chip.
    val qualities = state.releases.mapNotNull(ArrInteractiveRelease::quality).distinct()
    // No selected quality shows every release; once one is selected, only matching releases show,
    // so releases with no quality are hidden.
    val shown = state.releases.filter { state.selectedReleaseQualities.isEmpty() || it.quality in state.selectedReleaseQualities }
    // No target shows a prompt; a target without releases yet shows the searching notice, above
    // the target heading.
    SurfaceList(
        when {
            target == null -> "Open interactive search from a library item."
            state.releases.isEmpty() -> "Searching the indexers for ${target.title}…"
            else -> null
        },
    ) {
        // Without a target only the notice is listed.
        if (target == null) return@SurfaceList
        item(key = "target") { NzbSectionHeading(target.title) }
        if (qualities.isNotEmpty()) {
            item(key = "qualities") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    qualities.forEach { quality ->
                        NzbChip(quality, quality in state.selectedReleaseQualities, { onToggleReleaseQuality(quality) })
                    }
                }
            }
        }
        items(shown, key = { "release-${it.releaseId}" }) { release ->
            val grabbed = state.releaseWasGrabbed(release.releaseId)
            NzbCard(Modifier.fillMaxWidth().testTag("library-release-${release.releaseId}")) {
                Text(release.title, style = MaterialTheme.typography.titleSmall)
                Text(listOfNotNull(release.indexer, release.protocol, release.size, release.age).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ReleaseStatusPills(release) }
                release.rejectionReason?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
                NzbButton(
                    text = if (grabbed) "Grabbed" else "Grab",
                    onClick = { onCommand(ArrUiCommand.GrabRelease(target.ref.serviceId, target.ref, release.releaseId)) },
                    enabled = !grabbed,
                    kind = NzbButtonKind.SECONDARY,
                    modifier = Modifier.testTag("library-release-grab-${release.releaseId}"),
                )
            }
        }
    }
}

/** A name field with one button; a blank name is still handed on, for the service to refuse. */
@Composable
private fun NameAction(label: String, action: String, tag: String, initial: String = "", onSubmit: (String) -> Unit) {
    // Keyed on `initial`, so the field resets to the server's name when that name changes, e.g.
    // after a rename lands.
    val name = rememberSaveable(initial) { mutableStateOf(initial) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) { NzbField(name.value, { name.value = it }, label, Modifier.testTag("$tag-field")) }
        // Surrounding spaces are trimmed, so "  Foo " is sent as "Foo".
        NzbButton(text = action, onClick = { onSubmit(name.value.trim()) }, kind = NzbButtonKind.SECONDARY, modifier = Modifier.testTag(tag))
    }
}

// The actions flow onto a second line when a rename field takes the row's width.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ManagementRow(title: String, detail: String? = null, actions: @Composable () -> Unit = {}) {
    // Title, an optional detail line, then the action slot.
    NzbCard(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
    }
}

/**
 * Shows the service chooser, then one section per resource the selected service's snapshot
 * supports: tags, profiles, custom formats, root folders, blocklist and collections.
 */
@Composable
private fun ManagementSurface(state: ArrLibraryUiState, actions: ArrManagementActions) {
    val management = state.management
    val snapshot = management.snapshot
    // The loading notice shows only before the first snapshot; a reload over an existing snapshot
    // keeps it on screen with no notice.
    SurfaceList(
        when {
            management.serviceIds.isEmpty() -> "Configure an Arr service to manage server resources."
            snapshot == null && management.isLoading -> "Loading server resources…"
            else -> null
        },
    ) {
        // The service row is always listed, even when no services are configured.
        item(key = "services") {
            val services = management.serviceIds
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each service chip comes from a helper that returns a composable taking the item
                // scope and the index.
                items(services.size) { index -> ManagementSurfaceItemContent(services, state.serviceLabels, management, actions)(this, index) }
            }
        }
        management.message?.let { message -> item(key = "message") { NoticeCard(message) } }
        // Without a snapshot, only the service row and any message are listed.
        snapshot ?: return@SurfaceList
        // Every section is gated by the snapshot's support flag, so a service lists only the
        // resources it advertises.
        if (snapshot.supports("tags")) {
            item(key = "tags") { NzbSectionHeading("Tags") }
            item(key = "tag-create") { NameAction("New tag", "Create", "library-tag-create", onSubmit = actions.createTag) }
            // Radarr tags movies in bulk: the movies the library lists now (its filters narrow them).
            val listedMovies = state.entries
                .filter { it.ref.serviceId == snapshot.serviceId && it.ref.kind == ItemKind.MOVIE }
                .mapNotNull { it.ref.remoteId.value.toLongOrNull() }
                .toSet()
            // Each tag can be renamed or deleted; the bulk buttons below use the listed movies
            // worked out above.
            items(snapshot.tags, key = { "tag-${it.id}" }) { tag ->
                ManagementRow(tag.label) {
                    NameAction("Rename", "Rename", "library-tag-rename-${tag.id}", tag.label) { actions.renameTag(tag.id, it) }
                    NzbButton("Delete", { actions.deleteTag(tag.id) }, kind = NzbButtonKind.QUIET, modifier = Modifier.testTag("library-tag-delete-${tag.id}"))
                }
                // `listedMovies` keeps only movies of the snapshot's service with numeric remote
                // ids, so with none the bulk buttons are hidden.
                if (listedMovies.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Adds this tag to every listed movie and removes none; with 12 listed
                        // movies the label reads "Tag 12 listed movies".
                        NzbButton(
                            "Tag ${listedMovies.size} listed movies",
                            { actions.bulkUpdateMovieTags(listedMovies, setOf(tag.id), emptySet()) },
                            kind = NzbButtonKind.QUIET,
                            modifier = Modifier.testTag("library-tag-bulk-add-${tag.id}"),
                        )
                        // The same call with the sets swapped removes the tag from the same
                        // movies.
                        NzbButton("Untag them", { actions.bulkUpdateMovieTags(listedMovies, emptySet(), setOf(tag.id)) }, kind = NzbButtonKind.QUIET)
                    }
                }
            }
        }
        if (snapshot.supports("quality-profiles")) {
            item(key = "quality") { NzbSectionHeading("Quality profiles") }
            items(snapshot.qualityProfiles, key = { "quality-${it.id}" }) { profile ->
                ManagementRow(profile.name, profile.upgradeAllowed?.let { if (it) "Upgrades allowed" else "No upgrades" }) {
                    NameAction("Name", "Rename", "library-quality-rename-${profile.id}", profile.name) {
                        // Only the name changes here; the current upgrade flag is sent back with
                        // it, and a null flag is sent as false.
                        actions.updateQualityProfile(profile.id, it, profile.upgradeAllowed == true)
                    }
                }
            }
        }
        if (snapshot.supports("metadata-profiles")) {
            item(key = "metadata") { NzbSectionHeading("Metadata profiles") }
            items(snapshot.metadataProfiles, key = { "metadata-${it.id}" }) { profile ->
                ManagementRow(profile.name) {
                    NameAction("Name", "Rename", "library-metadata-rename-${profile.id}", profile.name) { actions.updateMetadataProfile(profile.id, it) }
                }
            }
        }
        if (snapshot.supports("language-profiles")) {
            item(key = "language") { NzbSectionHeading("Language profiles") }
            items(snapshot.languageProfiles, key = { "language-${it.id}" }) { profile ->
                ManagementRow(profile.name) {
                    NameAction("Name", "Rename", "library-language-rename-${profile.id}", profile.name) {
                        // Same rule as quality profiles: a rename sends the upgrade flag back,
                        // with null as false.
                        actions.updateLanguageProfile(profile.id, it, profile.upgradeAllowed == true)
                    }
                }
            }
        }
        if (snapshot.supports("custom-formats")) {
            item(key = "formats") { NzbSectionHeading("Custom formats") }
            item(key = "format-create") { NameAction("New custom format", "Create", "library-format-create", onSubmit = actions.createCustomFormat) }
            items(snapshot.customFormats, key = { "format-${it.id}" }) { format ->
                ManagementRow(format.name) {
                    NameAction("Name", "Rename", "library-format-rename-${format.id}", format.name) { actions.renameCustomFormat(format.id, it) }
                    NzbButton("Delete", { actions.deleteCustomFormat(format.id) }, kind = NzbButtonKind.QUIET)
                }
            }
        }
        if (snapshot.supports("root-folders")) {
            item(key = "roots") { NzbSectionHeading("Root folders") }
            item(key = "root-create") { NameAction("New root folder path", "Add", "library-root-create", onSubmit = actions.createRootFolder) }
            items(snapshot.rootFolders, key = { "root-${it.id}" }) { folder ->
                ManagementRow(folder.path, folder.freeSpace?.let { "${it shr 30} GiB free" }) {
                    NzbButton("Delete", { actions.deleteRootFolder(folder.id) }, kind = NzbButtonKind.QUIET)
                }
            }
        }
        if (snapshot.supports("blocklist")) {
            item(key = "blocklist") { NzbSectionHeading("Blocklist") }
            items(snapshot.blocklist, key = { "blocked-${it.id}" }) { blocked ->
                ManagementRow(blocked.title, blocked.date) {
                    NzbButton("Remove", { actions.deleteBlocklistItem(blocked.id) }, kind = NzbButtonKind.QUIET)
                }
            }
        }
        if (snapshot.supports("collections")) {
            item(key = "collections") { NzbSectionHeading("Collections") }
            items(snapshot.collections, key = { "collection-${it.id}" }) { collection ->
                ManagementRow(collection.title, if (collection.monitored) "Monitored" else "Unmonitored") {
                    NzbButton(
                        if (collection.monitored) "Unmonitor" else "Monitor",
                        { actions.setCollectionMonitored(collection.id, !collection.monitored) },
                        kind = NzbButtonKind.QUIET,
                    )
                    NzbButton("Delete", { actions.deleteCollection(collection.id) }, kind = NzbButtonKind.QUIET)
                }
            }
        }
    }
}

/** A surface's list, with [emptyMessage] (when not null) as a notice above what it holds. */
@Composable
private fun SurfaceList(emptyMessage: String?, content: LazyListScope.() -> Unit) {
    // Shared by the calendar, queue, interactive search and management surfaces; the notice key is
    // "notice", so content must not use that key.
    val design = Nzb720Design.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("library-surface-list"),
        contentPadding = PaddingValues(horizontal = design.spacing.pageGutter, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The notice is listed first, so it stays above whatever the content adds.
        emptyMessage?.let { message -> item(key = "notice") { NoticeCard(message) } }
        content()
    }
}

/** Adding needs the service's own id for the item; editing changes what the draft holds. */
@Composable
private fun ArrEditorSheet(
    editor: ArrEditorState,
    onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    // These kinds use numeric profiles: they get a metadata profile field, lose the title field,
    // and the quality field is told to use numeric profiles.
    val usesNumericProfiles = editor.kind in setOf(ItemKind.ARTIST, ItemKind.ALBUM, ItemKind.AUTHOR, ItemKind.BOOK)
    // Titles read e.g. "Add series" from the lowercased kind, or "Edit" with the draft's title.
    NzbPopupSheet(
        title = if (editor.isAdd) "Add ${editor.kind.name.lowercase()}" else "Edit ${editor.draft.title}",
        onDismissRequest = onDismiss,
    ) {
        LazyColumn(Modifier.weight(1f).testTag("library-editor"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The foreign id field appears only when adding, since an edit already targets an
            // existing item.
            if (editor.isAdd) item { ArrEditorForeignIdField(editor, onDraftChanged) }
            if (!usesNumericProfiles) item { ArrEditorTitleField(editor, onDraftChanged) }
            item { ArrEditorQualityProfileField(editor, onDraftChanged, usesNumericProfiles) }
            if (usesNumericProfiles) item { ArrEditorMetadataProfileItem(editor, onDraftChanged)(this) }
            item { ArrEditorRootFolderItem(editor, onDraftChanged)(this) }
            item { ArrEditorMonitoredItem(editor, onDraftChanged)(this) }
            item {
                // Disabled while saving, so a second submit cannot be sent during a save.
                NzbButton(
                    text = if (editor.isAdd) "Add" else "Save",
                    onClick = onSubmit,
                    enabled = !editor.isSaving,
                    disabledReason = "Saving",
                    modifier = Modifier.fillMaxWidth().testTag("library-editor-save"),
                )
            }
        }
    }
}

/** An item's server actions, as far as its service offers them; each closes the sheet. */
@Composable
private fun ArrEntryCommandsSheet(
    entry: ArrLibraryEntry,
    actions: Set<ActionType>,
    onCommand: (ArrUiCommand) -> Unit,
    onDismiss: () -> Unit,
) {
    // Design tokens are handed to the shared detail actions.
    val design = Nzb720Design.current
    val ref = entry.ref
    val serviceId = ref.serviceId
    // The destination path is typed here and used only by the move action.
    val destination = rememberSaveable { mutableStateOf("") }
    // Every action closes the sheet first, then sends its command.
    val send = { command: ArrUiCommand ->
        onDismiss()
        onCommand(command)
    }
    // Moving needs the MOVE action and a movie or series entry; other kinds never see the
    // destination field.
    val canMove = ActionType.MOVE in actions && ref.kind in setOf(ItemKind.MOVIE, ItemKind.SERIES)
    NzbPopupSheet(title = entry.title, onDismissRequest = onDismiss) {
        LazyColumn(Modifier.weight(1f).testTag("library-entry-actions"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (canMove) {
                item { NzbField(destination.value, { destination.value = it }, "Destination root folder") }
            }
            item {
                // Each handler is null unless its action is offered; move also stays null while
                // the destination is blank and never moves files, and import is always null.
                DetailOverviewActions(
                    design = design,
                    onAutomaticSearch = { send(ArrUiCommand.AutomaticSearch(serviceId, ref)) }.takeIf { ActionType.SEARCH in actions },
                    onMove = { send(ArrUiCommand.Move(serviceId, ref, destination.value, moveFiles = false)) }
                        .takeIf { canMove && destination.value.isNotBlank() },
                    onMonitor = { monitored: Boolean -> send(ArrUiCommand.Monitor(serviceId, ref, monitored)) }
                        .takeIf { ActionType.MONITOR in actions },
                    onImport = null,
                    onRename = { send(ArrUiCommand.Rename(serviceId, ref)) }.takeIf { ActionType.RENAME in actions },
                    onDelete = { send(ArrUiCommand.Delete(serviceId, ref)) }.takeIf { ActionType.DELETE in actions },
                    entry = entry,
                ).Content(this)
            }
        }
    }
}
