/*
 * Shows one item's detail screen. A row of chips picks a section, and the chosen section renders
 * below it. A LaunchedEffect fills the shared states `entity`, `loading` and `capabilities` from
 * the repositories and the service registry. The overview, the header chrome and the section
 * filter all read those states. The header refresh sets `loading` and bumps the `reload` counter,
 * which restarts that effect. The overview's action buttons, its confirmation dialog and the
 * direct-action call share three states keyed on the ref: `detailSaving`, `detailMessage` and
 * `pendingDirectAction`. A non-null `pendingDirectAction` shows the dialog until it is answered.
 * The helpers at the end derive parent refs, kind labels and printable payload values.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.SyncScope
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbAlertDialog
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbChoiceChip
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.features.history.ItemTimelineRoute
import dev.calvelor.nzb720.features.history.ItemTimelineViewModel
import dev.calvelor.nzb720.features.history.TimelineLink
import dev.calvelor.nzb720.features.library.ArrUiCommand
import dev.calvelor.nzb720.integration.IntegratedRadarrTmdbPanel
import dev.calvelor.nzb720.integration.IntegratedSubtitlesPanel
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import dev.calvelor.nzb720.integration.TmdbMoviePanelKind
import dev.calvelor.nzb720.service.discovery.TmdbMediaType

/** The parts of an item's detail, each named by the surface it shows. */
private enum class ItemDetailSection(val label: String, val surface: ProductionVisibleSurface) {
    /**
     * The chip row keeps this declaration order, because `sections` filters `entries` without
     * sorting.
     */
    OVERVIEW("Overview", ProductionVisibleSurface.ITEM_DETAIL_CONTENT),
    HISTORY("History", ProductionVisibleSurface.ITEM_TIMELINE),
    SUBTITLES("Subtitles", ProductionVisibleSurface.ITEM_SUBTITLES),
    TMDB("TMDB", ProductionVisibleSurface.ITEM_TMDB),
}

/** Bazarr keeps subtitles of these kinds; the panel reads them through the item's linked Bazarr. */
private val SUBTITLE_KINDS = setOf(ItemKind.MOVIE, ItemKind.EPISODE, ItemKind.SERIES, ItemKind.SEASON)

/**
 * The detail of one item of any kind from its service: what the local cache holds for it (read
 * again from the service when the cache has none), the actions its service offers for it, and its
 * history. The header refresh reads the item again.
 */
@Composable
internal fun ItemDetailRoute(
    graph: OperationalUiDependencies,
    ref: ItemRef,
    routeChromeController: RouteChromeController,
    entryId: String,
    onSubmitAction: (ArrUiCommand) -> Unit,
    onOpenRelated: (ItemRef) -> Unit,
    onOpenDownloads: () -> Unit,
    onSearchSeed: (String) -> Unit,
) {
    // Any change of the repositories' entity revision is a key of the load effect below, so an
    // update anywhere reloads this item from the cache.
    val revision by graph.repositories.entityRevision.collectAsState()
    // Every state here is keyed on the ref, so opening another item starts with no snapshot,
    // loading set, no capabilities, no reloads and the overview section.
    val entity = remember(ref) { mutableStateOf<EntitySnapshot?>(null) }
    // Loading starts true so that the first frame shows progress and not the "Item not found"
    // panel.
    val loading = remember(ref) { mutableStateOf(true) }
    val capabilities = remember(ref) { mutableStateOf(emptySet<String>()) }
    // A value of 0 means the first load. Each header refresh adds one, which changes the effect
    // key and makes the effect below read from the service even when the cache holds the item.
    val reload = remember(ref) { mutableStateOf(0) }
    val section = remember(ref) { mutableStateOf(ItemDetailSection.OVERVIEW) }
    // The effect restarts whenever ref, revision or reload changes, and Compose cancels a run that
    // is still in progress when its keys change.
    LaunchedEffect(ref, revision, reload.value) {
        // A cached item shows at once; one the cache does not hold yet (or a refresh) is read from
        // its service first.
        val cached = graph.repositories.item(ref)
        // With a cached item and reload 0, no service call is made. After one refresh, reload is
        // 1, so every later run for this ref refreshes from the service, including runs started by
        // a revision change.
        if (cached == null || reload.value > 0) {
            graph.repositories.refresh(ref.serviceId, SyncScope.Item(ref))
        }
        // A link names no parent, and some services match an item scope on the whole ref: then
        // the item's kind is read whole.
        if (graph.repositories.item(ref) == null) {
            graph.repositories.refresh(ref.serviceId, SyncScope.Kinds(setOf(ref.kind)))
        }
        // If both refreshes still leave no item, the snapshot read before them is kept. The entity
        // is null only when neither read found the item.
        entity.value = graph.repositories.item(ref) ?: cached
        // Only a Compatible probe result counts; any other result gives an empty set. The set
        // holds the keys of the capabilities marked available, and the action buttons are given
        // only this set.
        capabilities.value = (graph.registry.negotiate(ref.serviceId) as? ProbeResult.Compatible)
            ?.capabilities?.filter { it.available }?.map { it.key }?.toSet().orEmpty()
        // Loading is cleared only after entity and capabilities are set, so the empty panel never
        // shows ahead of a finished read.
        loading.value = false
    }
    // The payload's non-blank "title" text is used when present; otherwise the kind label is used,
    // such as "Movie" or "VM".
    val title = entity.value?.text("title") ?: ref.kind.label()
    // Only a Number value counts, and its Double is truncated to a Long; for example 603.0 becomes
    // 603. Any other value type, or a missing key, gives null, and the TMDB section is then
    // dropped.
    val tmdbId = (entity.value?.payload?.get("tmdbId") as? EntityValue.Number)?.value?.toLong()
    // Subtitles appear only for the kinds in SUBTITLE_KINDS, and TMDB appears only when a tmdbId
    // was found. Overview and history are always offered.
    val sections = ItemDetailSection.entries.filter { entry ->
        when (entry) {
            ItemDetailSection.SUBTITLES -> ref.kind in SUBTITLE_KINDS
            ItemDetailSection.TMDB -> tmdbId != null
            else -> true
        }
    }
    Column(Modifier.fillMaxSize().testTag("item-detail")) {
        LazyRow(
            modifier = Modifier.testTag("item-detail-sections"),
            contentPadding = PaddingValues(horizontal = Nzb720Design.current.pageHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow),
        ) {
            // A chip is selected when its entry is the current section, and tapping it switches
            // the section. Switching keeps the loaded entity, because that state lives in this
            // route.
            items(sections) { entry ->
                NzbChoiceChip(entry.label, section.value == entry) { section.value = entry }
            }
        }
        // The history section hands the controller, the owner token and the title to
        // ItemTimelineRoute, so this registration is left out while history shows.
        if (section.value != ItemDetailSection.HISTORY) {
            // The refresh is disabled while loading, so a second reload cannot start before the
            // first one finishes. Setting loading before bumping reload makes the header show the
            // running phase at once.
            RouteChromeRegistration(
                controller = routeChromeController,
                ownerToken = entryId,
                visual = RouteChromeVisual(
                    titleOverride = title,
                    refresh = RouteRefreshVisual(
                        key = "item-detail",
                        subject = "item detail",
                        phase = if (loading.value) RouteRefreshPhase.RUNNING else RouteRefreshPhase.IDLE,
                        enabled = !loading.value,
                        disabledReason = if (loading.value) "The item is loading" else null,
                    ),
                ),
                onRefresh = {
                    loading.value = true
                    reload.value += 1
                },
            )
        }
        // Each section receives only the state it reads. The overview alone gets the action
        // callbacks and the capabilities.
        when (section.value) {
            ItemDetailSection.OVERVIEW -> {
                ItemDetailOverview(
                    graph = graph,
                    ref = ref,
                    entity = entity.value,
                    loading = loading.value,
                    title = title,
                    availableCapabilities = capabilities.value,
                    onSubmitAction = onSubmitAction,
                    onOpenRelated = onOpenRelated,
                    onOpenDownloads = onOpenDownloads,
                    onSearchSeed = onSearchSeed,
                )
            }
            ItemDetailSection.HISTORY -> {
                // The key contains the back stack entry id, so each detail entry keeps its own
                // timeline view model across section switches. The factory captures this ref.
                val timeline: ItemTimelineViewModel = viewModel(
                    key = "item-timeline:$entryId",
                    factory = instanceFactory { ItemTimelineViewModel(graph.repositories, ref) },
                )
                ItemTimelineRoute(
                    viewModel = timeline,
                    onOpenLink = { link ->
                        // Queue and download links lead to the activity tab; a file has no screen.
                        if (link !is TimelineLink.File) onOpenDownloads()
                    },
                    routeChromeController = routeChromeController,
                    routeOwnerToken = entryId,
                    routeTitleOverride = title,
                )
            }
            // The subtitles panel works from the legacy graph and the ref, and it opens related
            // items through the same callback as the overview.
            ItemDetailSection.SUBTITLES -> IntegratedSubtitlesPanel(
                graph.legacyGraph,
                ref,
                onOpenRelated,
                Modifier.testTag(ProductionVisibleSurface.ITEM_SUBTITLES.inventoryId),
            )
            // If TMDB stays selected after the payload loses its tmdbId, this branch renders
            // nothing, and the chip row no longer offers TMDB.
            ItemDetailSection.TMDB -> tmdbId?.let { ItemDetailTmdb(graph, it, ref) }
        }
    }
}

/**
 * Lists the item's facts and the actions for its kind. The saving flag, the message and the
 * pending action type are shared between the button helpers, the confirmation dialog and
 * executeItemDetailDirect.
 */
@Composable
private fun ItemDetailOverview(
    graph: OperationalUiDependencies,
    ref: ItemRef,
    entity: EntitySnapshot?,
    loading: Boolean,
    title: String,
    availableCapabilities: Set<String>,
    onSubmitAction: (ArrUiCommand) -> Unit,
    onOpenRelated: (ItemRef) -> Unit,
    onOpenDownloads: () -> Unit,
    onSearchSeed: (String) -> Unit,
) {
    val design = Nzb720Design.current
    // Coroutines launched in this scope are cancelled when the overview leaves composition, for
    // example when another section is chosen.
    val detailScope = rememberCoroutineScope()
    val detailSaving = remember(ref) { mutableStateOf(false) }
    val detailMessage = remember(ref) { mutableStateOf<String?>(null) }
    // While this holds a type, the confirmation dialog below is shown. Clearing it closes the
    // dialog.
    val pendingDirectAction = remember(ref) { mutableStateOf<ActionType?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag(ProductionVisibleSurface.ITEM_DETAIL_CONTENT.inventoryId),
        contentPadding = PaddingValues(design.pageHorizontalPadding, design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing),
    ) {
        // Facts are shown whenever a snapshot exists, even during a reload. Progress shows only
        // while loading with no snapshot, and the empty panel shows only after a load that found
        // nothing.
        item {
            when {
                entity != null -> ItemFacts(ref, entity, title)
                loading -> NzbCard(Modifier.fillMaxWidth()) { NzbProgress("Loading the item…") }
                else -> NzbStatePanel(
                    NzbFeedbackKind.EMPTY,
                    "Item not found",
                    "Its service lists no ${ref.kind.label().lowercase()} with this id.",
                )
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
                // The buttons depend on the kind: VMs get three helper groups, containers get the
                // check-and-update helper, media kinds get an automatic search, downloads link to
                // the activity tab, and every other kind gets no kind-specific button.
                when (ref.kind) {
                    ItemKind.VIRTUAL_MACHINE -> {
                        // Each helper returns a composable lambda, and the trailing () calls it at
                        // once. The parameter order differs between the helpers, so each call must
                        // follow its own signature.
                        ItemDetailVmStartStopRebootButtons(availableCapabilities, detailScope, detailSaving, graph, ref, detailMessage, pendingDirectAction)()
                        ItemDetailVmPauseResumeButtons(availableCapabilities, pendingDirectAction, detailScope, detailSaving, graph, ref, detailMessage)()
                        ItemDetailVmForceStopResetButtons(availableCapabilities, pendingDirectAction, detailSaving)()
                    }
                    ItemKind.CONTAINER ->
                        ItemDetailCheckAndUpdateButtons(availableCapabilities, detailScope, detailSaving, graph, ref, detailMessage, pendingDirectAction)()
                    // An automatic search goes out through onSubmitAction with the ref's own
                    // service, without asking for confirmation.
                    ItemKind.MOVIE, ItemKind.SERIES, ItemKind.SEASON, ItemKind.EPISODE, ItemKind.ARTIST, ItemKind.ALBUM, ItemKind.AUTHOR, ItemKind.BOOK ->
                        NzbOutlinedButton(onClick = { onSubmitAction(ArrUiCommand.AutomaticSearch(ref.serviceId, ref)) }) {
                            Text("Automatic search")
                        }
                    ItemKind.DOWNLOAD -> NzbOutlinedButton(onClick = onOpenDownloads) { Text("Open downloads") }
                    else -> Unit
                }
                // The seed is the displayed title, which is the kind label when the payload has no
                // title.
                NzbTextButton(onClick = { onSearchSeed(title) }) { Text("Search for \"$title\"") }
                // An episode's, season's or album's parent opens as its own detail.
                val parent = (entity?.parentId ?: ref.parentId)?.let { parentRef(ref, it) }
                if (parent != null) {
                    NzbTextButton(onClick = { onOpenRelated(parent) }) { Text("Open ${parent.kind.label().lowercase()}") }
                }
                // Only the direct-action path writes this message. Its keying on the ref clears it
                // when another item opens.
                detailMessage.value?.let { Text(it, modifier = Modifier.testTag("item-detail-message")) }
            }
        }
    }
    // The dialog is drawn outside the list. Any answer clears the pending type first, so the
    // dialog closes, and only a confirmed answer runs the action. Dismissing the dialog or
    // choosing Cancel drops the action.
    pendingDirectAction.value?.let { type ->
        ItemDetailConfirmation(type, title) { confirmed ->
            pendingDirectAction.value = null
            if (confirmed) {
                executeItemDetailDirect(detailScope, graph, ref, detailSaving, detailMessage, type, confirmed = true)
            }
        }
    }
}

/** TMDB's reviews of the title, and the titles it finds similar or recommends. */
@Composable
private fun ItemDetailTmdb(graph: OperationalUiDependencies, tmdbId: Long, ref: ItemRef) {
    // The chosen TMDB panel is kept per ref and starts on reviews.
    val panel = remember(ref) { mutableStateOf(TmdbMoviePanelKind.REVIEWS) }
    Column(Modifier.fillMaxSize().testTag(ProductionVisibleSurface.ITEM_TMDB.inventoryId)) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = Nzb720Design.current.pageHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow),
        ) {
            // Chip labels come from the enum names, so SIMILAR becomes "Similar".
            items(TmdbMoviePanelKind.entries) { kind ->
                NzbChoiceChip(kind.name.lowercase().replaceFirstChar { it.titlecase() }, panel.value == kind) { panel.value = kind }
            }
        }
        when (panel.value) {
            // The reviews and similar helpers return composables that are called at once.
            TmdbMoviePanelKind.REVIEWS -> TmdbReviewsContent(graph, tmdbId, ref)()
            TmdbMoviePanelKind.SIMILAR -> TmdbSimilarContent(graph, tmdbId, ref)()
            // Recommendations have no content class of their own; the panel takes the same mapping.
            TmdbMoviePanelKind.RECOMMENDED -> IntegratedRadarrTmdbPanel(
                graph.legacyGraph,
                tmdbId,
                if (ref.kind == ItemKind.MOVIE) TmdbMediaType.MOVIE else TmdbMediaType.TV,
                TmdbMoviePanelKind.RECOMMENDED,
            )
        }
    }
}

/**
 * The heading shows the kind label and the coarse state, for example "Movie · " followed by the
 * state. Every payload entry except the title then prints as "key: value" in the map's iteration
 * order.
 */
@Composable
private fun ItemFacts(ref: ItemRef, entity: EntitySnapshot, title: String) {
    NzbCard(Modifier.fillMaxWidth().testTag("item-detail-facts")) {
        NzbRegisterHeading(index = 1, title = title, value = "${ref.kind.label()} · ${entity.coarseState}")
        entity.payload.filterKeys { it != "title" }.forEach { (key, value) ->
            Text("$key: ${value.display()}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Stop, reboot, pause, force-stop, reset and update wait for this answer before they are sent. */
@Composable
private fun ItemDetailConfirmation(type: ActionType, title: String, onAnswer: (Boolean) -> Unit) {
    // The action name becomes the verb, so FORCE_STOP gives "force stop", the title "Confirm force
    // stop" and the button "Force stop".
    val verb = type.name.lowercase().replace('_', ' ')
    // Tapping outside the dialog counts as Cancel and answers false.
    NzbAlertDialog(
        onDismissRequest = { onAnswer(false) },
        confirmButton = {
            NzbTextButton(onClick = { onAnswer(true) }, modifier = Modifier.testTag("item-detail-confirm")) {
                Text(verb.replaceFirstChar { it.titlecase() })
            }
        },
        dismissButton = { NzbTextButton(onClick = { onAnswer(false) }) { Text("Cancel") } },
        title = { Text("Confirm $verb") },
        text = { Text("$title will $verb on its server.") },
    )
}

/**
 * Episode and season refs map to a series, album refs to an artist, and book refs to an author,
 * all on the same service. Any other kind returns null from inside the when. For example, EPISODE
 * with a parentId gives ItemRef(service, SERIES, parentId).
 */
private fun parentRef(ref: ItemRef, parentId: RemoteId): ItemRef? {
    val kind = when (ref.kind) {
        ItemKind.EPISODE, ItemKind.SEASON -> ItemKind.SERIES
        ItemKind.ALBUM -> ItemKind.ARTIST
        ItemKind.BOOK -> ItemKind.AUTHOR
        else -> return null
    }
    return ItemRef(ref.serviceId, kind, parentId)
}

/**
 * VIRTUAL_MACHINE is shortened to "VM". Other kinds are title-cased from the enum name, so SEASON
 * gives "Season".
 */
private fun ItemKind.label(): String = when (this) {
    ItemKind.VIRTUAL_MACHINE -> "VM"
    else -> name.lowercase().replaceFirstChar { it.titlecase() }
}

/**
 * Only Text values count, and a blank text gives null so that callers fall back.
 */
private fun EntitySnapshot.text(key: String): String? = (payload[key] as? EntityValue.Text)?.value?.takeIf { it.isNotBlank() }

/**
 * Whole numbers print without a fraction, so 12.0 gives "12" and 2.5 gives "2.5". Flags print as
 * yes or no, and lists are joined with commas.
 */
private fun EntityValue.display(): String = when (this) {
    is EntityValue.Text -> value
    is EntityValue.Number -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    is EntityValue.Flag -> if (value) "yes" else "no"
    is EntityValue.TextList -> value.joinToString(", ")
}
