/*
 * Renders a tabbed indexer workspace: a chip row selects which pane fills the rest of the screen,
 * by state.tab. The panes are release search, paged history and two plain string lists. Every
 * piece of data comes from one IndexerSearchUiState, and every action leaves through a callback:
 * onTab for tabs, onQueryChanged for query text, and an IndexerUiEvent for everything else. The
 * screen keeps two local values, the release whose details dialog is open and the release being
 * sent. The details dialog hands its release to the send flow by clearing the first and setting
 * the second. The send flow then opens the Usenet sheet or the torrent sheet by protocol, and each
 * sheet keeps its own target and option state until it emits a send event.
 */
package dev.calvelor.nzb720.features.indexer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbChoice
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbField
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbActionGroup
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbStatusBadge
import dev.calvelor.nzb720.core.ui.NzbStatusPresentation
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.SignalDeckIcons
import dev.calvelor.nzb720.service.indexer.ReleaseCandidate
import dev.calvelor.nzb720.service.indexer.ReleaseProtocol
import dev.calvelor.nzb720.service.indexer.ReleaseSendOptions
import dev.calvelor.nzb720.service.indexer.TorrentDispatchTarget
import dev.calvelor.nzb720.service.indexer.UsenetDispatchTarget
import java.time.Instant
import java.util.Locale
import kotlin.text.take

/**
 * The search list and the history list both pass this value to AppDensitySemantics.root, so both
 * lazy columns get the same test tag.
 */
private const val INDEXER_DENSITY_SURFACE = "indexer-workspace-content"

// Indexer workspace: release search, history, indexer list and statistics tabs.

internal fun torrentSendChoice(
    target: TorrentDispatchTarget,
    selectedCategory: String,
): TorrentSendChoice {
    // An empty or whitespace-only selection means "no category", so "" and "  " both become null.
    val category = selectedCategory.ifBlank { null }
    // require throws IllegalArgumentException unless the category is null or one of the target's
    // own categories. For example, with categories ["movies", "tv"], "tv" passes and "music"
    // throws.
    require(category == null || category in target.categories) {
        "Choose a category owned by the selected torrent client"
    }
    // The result carries only the target's service id and the checked category, never the release
    // itself.
    return TorrentSendChoice(target.serviceId, category)
}

/**
 * Holds the dialog and sheet state locally and passes all other state and events through. The tab
 * content sits in a Column, and the dialogs are composed after it.
 */
@Composable
internal fun IndexerWorkspaceScreen(
    state: IndexerSearchUiState,
    onTab: (IndexerWorkspaceTab) -> Unit,
    onQueryChanged: (String) -> Unit,
    onEvent: (IndexerUiEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on state.releases, so a new result list closes any open details dialog. sendRelease is
    // not keyed, so an open send sheet stays open when results change.
    var selected by remember(state.releases) { mutableStateOf<ReleaseCandidate?>(null) }
    var sendRelease by remember { mutableStateOf<ReleaseCandidate?>(null) }
    val design = Nzb720Design.current
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = design.pageHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(design.sectionSpacing)
        ) {
            // Tabs are counted from the enum entries, and each entry's name is its key, so the
            // keys are unique and keep enum order.
            items(IndexerWorkspaceTab.entries.size, key = { IndexerWorkspaceTab.entries[it].name }) { index ->
                val tab = IndexerWorkspaceTab.entries[index]
                // The chip shows as selected only for the tab equal to state.tab. A tap only
                // reports the tab through onTab and does not switch panes locally.
                NzbChip(tab.label(), state.tab == tab, { onTab(tab) }, icon = tab.icon())
            }
        }
        // weight(1f) gives the tab pane all the height left below the chip row.
        Box(Modifier.weight(1f), Alignment.TopStart) {
            when (state.tab) {
                IndexerWorkspaceTab.SEARCH -> ReleaseList(
                    state = state,
                    onQueryChanged = onQueryChanged,
                    onEvent = onEvent,
                    onSelected = { selected = it },
                    onSend = { sendRelease = it },
                    modifier = Modifier.fillMaxSize()
                )
                // History gets the whole state plus onEvent, and its paging and filtering are
                // driven from there.
                IndexerWorkspaceTab.HISTORY -> HistoryList(state, onEvent)
                // The indexer and statistics tabs show plain strings from state, each with a fixed
                // message when its list is empty.
                IndexerWorkspaceTab.INDEXERS -> SummaryList("Indexer management", state.indexers, "No Prowlarr indexers were returned. Add and edit fields remain server-schema owned.")
                IndexerWorkspaceTab.STATS -> SummaryList("Indexer statistics", state.stats, "No Prowlarr statistics were returned for the current interval.")
            }
        }
    }
    // The dialog's send callback first clears the selection, then stores the release it is given
    // as sendRelease. This replaces the details dialog with the send sheet.
    selected?.let { candidate ->
        ReleaseDetailsDialog(candidate, state, onEvent, { selected = null; sendRelease = it }, { selected = null })
    }
    // Only USENET_NZB releases use the Usenet sheet with state.targets. Every other protocol falls
    // through to the torrent sheet with state.torrentTargets.
    sendRelease?.let { candidate ->
        if (candidate.protocol == ReleaseProtocol.USENET_NZB) {
            // Dismissal is ignored while state.isSending is true. After a send, sendRelease is
            // cleared at once, without waiting for the send to finish.
            SendSheet(
                release = candidate,
                targets = state.targets,
                sending = state.isSending,
                onDismiss = { if (!state.isSending) sendRelease = null },
                onSend = { targetId, options ->
                    onEvent(IndexerUiEvent.SendDirect(candidate, targetId, options))
                    sendRelease = null
                }
            )
        } else {
            // Same flow as the Usenet sheet. The category in the event has already passed through
            // torrentSendChoice, so it is null or one of the chosen target's categories.
            TorrentSendSheet(
                release = candidate,
                targets = state.torrentTargets,
                sending = state.isSending,
                onDismiss = { if (!state.isSending) sendRelease = null },
                onSend = { choice ->
                    onEvent(
                        IndexerUiEvent.SendTorrent(
                            candidate,
                            choice.targetServiceId,
                            choice.category
                        )
                    )
                    sendRelease = null
                }
            )
        }
    }
}

/**
 * Builds a single lazy column in this order: the search header, at most one load-state panel, an
 * optional send message, an empty-results panel, then one card per release.
 */
@Composable
private fun ReleaseList(
    state: IndexerSearchUiState,
    onQueryChanged: (String) -> Unit,
    onEvent: (IndexerUiEvent) -> Unit,
    onSelected: (ReleaseCandidate) -> Unit,
    onSend: (ReleaseCandidate) -> Unit,
    modifier: Modifier
) {
    val design = Nzb720Design.current
    LazyColumn(
        modifier.testTag(AppDensitySemantics.root(INDEXER_DENSITY_SURFACE)),
        contentPadding = PaddingValues(start = design.pageHorizontalPadding, top = design.sectionSpacing, end = design.pageHorizontalPadding, bottom = design.pageVerticalPadding),
        verticalArrangement = Arrangement.spacedBy(design.sectionSpacing)
    ) {
        item { ReleaseSearchItem(design, state, onQueryChanged, onEvent) }
        // These three checks compare the same enum value, so at most one panel appears.
        if (state.state == IndexerLoadState.LOADING) { item { IndexerLoadingPanel("Loading releases") } }
        if (state.state == IndexerLoadState.OFFLINE) { item { StateCard(NzbFeedbackKind.OFFLINE, "Indexer offline", "Prowlarr is not reachable.") } }
        if (state.state == IndexerLoadState.ERROR) { item { IndexerErrorPanel(state) } }
        // The send message shows in every load state, not just READY.
        state.sendMessage?.let { message -> item { IndexerSendMessage(message) } }
        // The empty panel needs both READY and no releases, so a failed or loading search never
        // shows "No releases".
        if (state.state == IndexerLoadState.READY && state.releases.isEmpty()) { item { StateCard(NzbFeedbackKind.EMPTY, "No releases", "No releases matched this search.") } }
        // Lazy list keys must be unique within the list. When sourceGuid is present, this key joins
        // sourceServiceId and sourceGuid, for example "svc:abc"; otherwise the index is the key.
        // Two releases from one service with the same guid would collide.
        items(state.releases.size, key = { index -> state.releases[index].sourceGuid?.let { guid -> "${state.releases[index].sourceServiceId}:$guid" } ?: index }) { index: Int ->
            ReleaseCard(state.releases[index], index, state.isSending, { onSelected(state.releases[index]) }, { onSend(state.releases[index]) }, { onEvent(IndexerUiEvent.SendViaProwlarr(state.releases[index])) }, Modifier)
        }
    }
}

/**
 * Tapping the card opens details through onSelected. The Send buttons report the release
 * separately, and both are disabled while sending.
 */
@Composable
private fun ReleaseCard(release: ReleaseCandidate, number: Int, sending: Boolean, onSelected: () -> Unit, onSend: () -> Unit, onSendViaProwlarr: () -> Unit, modifier: Modifier = Modifier) {
    // Expiry is checked against the clock at composition time, so the badge only changes when this
    // card recomposes.
    val design = Nzb720Design.current; val expired = release.expiresAt.isBefore(Instant.now())
    NzbCard(modifier.fillMaxWidth().semantics { contentDescription = "${release.title}, ${release.protocol.label()}" }, onSelected) { Column(Modifier.padding(design.cardPadding), verticalArrangement = Arrangement.spacedBy(design.sectionSpacing)) {
        NzbRegisterHeading(number, release.title, value = release.releaseSummary())
        // The badge is a warning once expired and informational otherwise. Any unexpired release
        // is described as "expires soon", whatever time remains.
        NzbStatusBadge(presentation = NzbStatusPresentation(if (expired) NzbStatusTone.WARNING else NzbStatusTone.INFORMATION, release.protocol.label(), "Expires ${release.expiryLabel()}", "${release.protocol.label()} release ${if (expired) "has expired" else "expires soon"}", if (expired) SignalDeckIcons.statusWarning else SignalDeckIcons.search))
        Text("Source: ${release.indexerName ?: release.sourceKind.name.lowercase()}", Modifier, MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // The Prowlarr button appears only when the sourceKind enum constant is named "PROWLARR",
        // matched by its string name.
        NzbActionGroup { NzbButton("Send", onSend, enabled = !sending, kind = NzbButtonKind.SECONDARY, icon = SignalDeckIcons.arrowDown); if (release.sourceKind.name == "PROWLARR") NzbButton("Send via Prowlarr", onSendViaProwlarr, enabled = !sending, kind = NzbButtonKind.SECONDARY) }
    } }
}

/**
 * Both "Done" and an outside dismissal call the same onDismiss, which only clears the selection.
 */
@Composable
private fun ReleaseDetailsDialog(release: ReleaseCandidate, state: IndexerSearchUiState, onEvent: (IndexerUiEvent) -> Unit, onSend: (ReleaseCandidate) -> Unit, onDismiss: () -> Unit) {
    NzbDialog(onDismissRequest = onDismiss, confirmButton = { NzbButton("Done", onDismiss, kind = NzbButtonKind.QUIET) }, title = { Text("Release details") }, text = {
        ReleaseInspectorContent(release, state, onEvent, onSend)
    })
}

/**
 * Lists the release's metadata with length limits, then offers the same actions as the card, plus
 * a request for source details.
 */
@Composable
private fun ReleaseInspectorContent(release: ReleaseCandidate, state: IndexerSearchUiState, onEvent: (IndexerUiEvent) -> Unit, onSend: (ReleaseCandidate) -> Unit) {
    val expired = release.expiresAt.isBefore(Instant.now())
    NzbStatusBadge(presentation = NzbStatusPresentation(if (expired) NzbStatusTone.WARNING else NzbStatusTone.INFORMATION, release.protocol.label(), "Expires ${release.expiryLabel()}", "Selected ${release.protocol.label()} release", if (expired) SignalDeckIcons.statusWarning else SignalDeckIcons.search))
    Text(release.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold); Text(release.releaseSummary(), style = MaterialTheme.typography.bodySmall)
    // ifEmpty { null } skips the whole line when there are no categories. Each category shows its
    // label, or its numeric id, or an empty string when it has neither.
    release.categories.ifEmpty { null }?.let { Text("Indexer categories: ${it.joinToString { category -> category.label ?: category.numericId?.toString().orEmpty() }}", style = MaterialTheme.typography.bodySmall) }
    // Attribute values are cut to 300 characters, so long values cannot stretch the dialog without
    // limit.
    release.attributes.forEach { Text("${it.name}: ${it.value.take(300)}", style = MaterialTheme.typography.bodySmall) }
    // The GUID is cut to 80 characters, and "Unavailable" is shown when it is null.
    Text("Source GUID: ${release.sourceGuid?.take(80) ?: "Unavailable"}", style = MaterialTheme.typography.bodySmall)
    // Only whether each locator is present is shown, never the locator value itself.
    Text("Info resource: ${if (release.informationLocator != null) "Available" else "Unavailable"} · Comments: ${if (release.commentLocator != null) "Available" else "Unavailable"}", style = MaterialTheme.typography.bodySmall)
    // When state.detailMessage is set, it is shown here, above the action buttons.
    state.detailMessage?.let { detail -> Text(detail, style = MaterialTheme.typography.bodySmall) }
    // This emits InspectDetails for this release. It is disabled while sending, like the send
    // buttons.
    NzbButton("Load source details", { onEvent(IndexerUiEvent.InspectDetails(release)) }, Modifier.fillMaxWidth(), !state.isSending, kind = NzbButtonKind.SECONDARY, icon = SignalDeckIcons.statusInformation)
    NzbButton("Send to…", { onSend(release) }, Modifier.fillMaxWidth(), !state.isSending, icon = SignalDeckIcons.arrowDown)
    // The same "PROWLARR" name check as on the card decides whether this button appears.
    if (release.sourceKind.name == "PROWLARR") NzbButton("Send via Prowlarr", { onEvent(IndexerUiEvent.SendViaProwlarr(release)) }, Modifier.fillMaxWidth(), !state.isSending, kind = NzbButtonKind.SECONDARY)
}

/**
 * The chosen target is keyed on release.cacheKey. The four option fields are keyed on that
 * target's serviceId, so picking another target resets category, priority, paused and top.
 */
@Composable
private fun SendSheet(release: ReleaseCandidate, targets: List<UsenetDispatchTarget>, sending: Boolean, onDismiss: () -> Unit, onSend: (ServiceId, ReleaseSendOptions) -> Unit) {
    var selectedTarget by remember(release.cacheKey) { mutableStateOf<UsenetDispatchTarget?>(null) }
    var category by remember(selectedTarget?.serviceId) { mutableStateOf("") }
    var priority by remember(selectedTarget?.serviceId) { mutableStateOf("") }
    var paused by remember(selectedTarget?.serviceId) { mutableStateOf(false) }
    var top by remember(selectedTarget?.serviceId) { mutableStateOf(false) }
    // A priority is valid when it is blank or an integer in -100..100. "-5" passes, while "150"
    // and a lone "-" (toIntOrNull gives null) disable Send. A blank priority is sent as null.
    NzbDialog(onDismiss, confirmButton = {
        val validPriority = priority.isBlank() || priority.toIntOrNull()?.let { it in -100..100 } == true
        NzbButton(if (sending) "Sending…" else "Send", { selectedTarget?.let { target ->
            onSend(target.serviceId, ReleaseSendOptions(category = category.ifBlank { null }, priority = priority.toIntOrNull(), paused = paused, top = top))
        } }, enabled = !sending && selectedTarget != null && validPriority, icon = SignalDeckIcons.arrowDown, supportingText = "Choose a target and enter a priority from -100 to 100")
    }, dismissButton = { NzbButton("Cancel", onDismiss, enabled = !sending, kind = NzbButtonKind.QUIET) }, title = { Text("Send release") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(Nzb720Design.current.sectionSpacing)) {
            Text(release.title, style = MaterialTheme.typography.bodySmall)
            if (targets.isEmpty()) StateCard(NzbFeedbackKind.EMPTY, "No compatible target", "No online SABnzbd or NZBGet targets are compatible with this NZB.")
            // The label joins the target kind's name and its service id. The selection is compared
            // by serviceId, not by object identity.
            targets.forEach { target -> NzbChoice(target.kind.name + " · " + target.serviceId, selectedTarget?.serviceId == target.serviceId, { selectedTarget = target }, supportingText = "Direct NZB dispatch target") }
            selectedTarget?.let { target ->
                if (target.categories.isNotEmpty()) {
                    // A category heading and chips appear only when the chosen target lists
                    // categories. Otherwise category stays "" and is sent as null.
                    Text("Downloader category", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                    // Tapping the selected chip again clears it back to "". Tapping another chip
                    // replaces it, so at most one category is ever chosen.
                    target.categories.forEach { option ->
                        NzbChip(option, category == option, { category = if (category == option) "" else option }, icon = SignalDeckIcons.more)
                    }
                }
                // Keeps only digits and '-', at most four characters ("-100").
                if (target.supportsPriority) NzbField(priority, { value -> priority = value.filter { it.isDigit() || it == '-' }.take(4) }, "Priority (-100 to 100)")
                // Hidden toggles keep their reset value false, because the option state is
                // re-created on each target change. Unsupported options therefore go out as false.
                if (target.supportsPaused) NzbChip("Add paused", paused, { paused = !paused }, icon = SignalDeckIcons.statusOffline)
                if (target.supportsTop) NzbChip("Add at top", top, { top = !top }, icon = SignalDeckIcons.arrowUp)
            }
        }
    })
}

/**
 * Same keying as the Usenet sheet, with only a category to choose. The category is checked by
 * torrentSendChoice when Send is pressed.
 */
@Composable
private fun TorrentSendSheet(release: ReleaseCandidate, targets: List<TorrentDispatchTarget>, sending: Boolean, onDismiss: () -> Unit, onSend: (TorrentSendChoice) -> Unit) {
    var selectedTarget by remember(release.cacheKey) { mutableStateOf<TorrentDispatchTarget?>(null) }
    var category by remember(selectedTarget?.serviceId) { mutableStateOf("") }
    NzbDialog(onDismiss, confirmButton = {
        NzbButton(if (sending) "Sending…" else "Send", {
            // torrentSendChoice throws for a category the target does not own. Here the category
            // can only come from this target's chips, and it resets when the target changes.
            selectedTarget?.let { target -> onSend(torrentSendChoice(target, category)) }
        }, enabled = !sending && selectedTarget != null, icon = SignalDeckIcons.arrowDown, supportingText = "Choose a torrent target")
    }, dismissButton = { NzbButton("Cancel", onDismiss, enabled = !sending, kind = NzbButtonKind.QUIET) }, title = { Text("Send torrent") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(Nzb720Design.current.sectionSpacing)) {
            Text(release.title, style = MaterialTheme.typography.bodySmall)
            if (targets.isEmpty()) StateCard(
                NzbFeedbackKind.EMPTY,
                "No compatible target",
                "No online qBittorrent, Transmission, Deluge, µTorrent, or rTorrent target accepts this release."
            )
            targets.forEach { target ->
                NzbChoice(
                    "${target.kind.name} · ${target.serviceId}",
                    selectedTarget?.serviceId == target.serviceId,
                    { selectedTarget = target },
                    supportingText = "Torrent dispatch target"
                )
            }
            // Category chips appear only after a target is chosen, and there is no heading or
            // priority field for torrents.
            selectedTarget?.let { target ->
                target.categories.forEach { option ->
                    NzbChip(option, category == option, { category = if (category == option) "" else option }, icon = SignalDeckIcons.more)
                }
            }
        }
    })
}

/**
 * Shows the history pane. The filter card, rows and next-page item are built by helper calls that
 * share the local filter state.
 */
@Composable
private fun HistoryList(state: IndexerSearchUiState, onEvent: (IndexerUiEvent) -> Unit) {
    // This local copy of the filter is reset to state.historyFilter whenever that value changes.
    val filter = remember(state.historyFilter) { mutableStateOf(state.historyFilter) }
    // Filters start expanded when history is empty. This is recomputed only when the filter
    // changes, not when history itself changes.
    val filtersExpanded = remember(state.historyFilter) { mutableStateOf(state.history.isEmpty()) }
    val design = Nzb720Design.current
    LazyColumn(
        Modifier.fillMaxSize().testTag(AppDensitySemantics.root(INDEXER_DENSITY_SURFACE)),
        contentPadding = PaddingValues(
            start = design.pageHorizontalPadding,
            top = design.spacing.relatedRow,
            end = design.pageHorizontalPadding,
            bottom = design.pageVerticalPadding
        ),
        verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)
    ) {
        // The helper's result is called with this item scope, together with the two local state
        // holders it shares with the filter card.
        item { HistoryListCardItem(design, state, onEvent, filter, filtersExpanded)(this) }
        if (state.state == IndexerLoadState.LOADING) item { IndexerLoadingPanel("Loading history") }
        // The empty panel needs READY, so no empty message appears while loading. No offline or
        // error panel is shown in this pane.
        if (state.history.isEmpty() && state.state == IndexerLoadState.READY) item { StateCard(NzbFeedbackKind.EMPTY, "No history", "No indexer history was recorded.") }
        // Rows are keyed by history id, so ids must be unique within the loaded pages.
        items(state.history.size, key = { state.history[it].id }) { HistoryRowItem(state, design, onEvent)(this, it) }
        // The next-page item is added only while state.historyHasNextPage is true.
        if (state.historyHasNextPage) item { HistoryNextPageItem(onEvent, state) }
    }
}

/**
 * The title item comes first, then either the empty message or one row per string.
 */
@Composable
private fun SummaryList(title: String, values: List<String>, empty: String) {
    val design = Nzb720Design.current; LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = design.pageHorizontalPadding, top = design.sectionSpacing, end = design.pageHorizontalPadding, bottom = design.pageVerticalPadding), verticalArrangement = Arrangement.spacedBy(design.sectionSpacing)) {
        item { SummaryTitle(title) }
        if (values.isEmpty()) { item { SummaryEmpty(title, empty) } }
        // Each string is its own key, so the values must be distinct.
        items(values.size, key = { values[it] }) { SummaryRow(values[it]) }
    }
}

/**
 * Wraps a progress indicator in an inset card that fills the width.
 */
@Composable
private fun IndexerLoadingPanel(text: String) = NzbCard(modifier = Modifier.fillMaxWidth(), variant = NzbCardVariant.INSET) { Column { NzbProgress(text) } }
@Composable
private fun StateCard(kind: NzbFeedbackKind, title: String, detail: String) = NzbStatePanel(kind, title, detail)

/**
 * Turns the enum name into a label: "SEARCH" becomes "Search" and "STATS" becomes "Stats".
 */
internal fun IndexerWorkspaceTab.label() = name.lowercase().replaceFirstChar { it.uppercase() }
/**
 * Each tab maps to one icon. The when has no else branch, so a new tab must be added here before
 * this compiles.
 */
internal fun IndexerWorkspaceTab.icon() = when (this) {
    IndexerWorkspaceTab.SEARCH -> SignalDeckIcons.search
    IndexerWorkspaceTab.HISTORY -> SignalDeckIcons.activity
    IndexerWorkspaceTab.INDEXERS -> SignalDeckIcons.more
    IndexerWorkspaceTab.STATS -> SignalDeckIcons.dashboard
}
/**
 * Every protocol other than USENET_NZB is labelled "Torrent".
 */
private fun ReleaseProtocol.label() = if (this == ReleaseProtocol.USENET_NZB) "NZB / Usenet" else "Torrent"
/**
 * Sizes use whole MiB by integer division. For example, 734003200 bytes with 12 seeders and 3
 * leechers gives "Torrent · 700 MiB · 12 seeders · 3 leechers", and anything under 1 MiB shows as
 * "0 MiB".
 */
private fun ReleaseCandidate.releaseSummary(): String = buildString {
    append(protocol.label()); sizeBytes?.let { append(" · ").append(it / 1_048_576).append(" MiB") }
    seeders?.let { append(" · ").append(it).append(" seeders") }
    leechers?.let { append(" · ").append(it).append(" leechers") }
}
/**
 * Returns only "expired" or "soon", never the actual time remaining.
 */
private fun ReleaseCandidate.expiryLabel(): String = if (expiresAt.isBefore(Instant.now())) "expired" else "soon"
