/*
 * Renders one item's history as a single scrolling list. The list has filter chips, then a
 * loading, error or empty state or the day-grouped event cards, then an optional partial-failure
 * banner and a load-older control. ItemTimelineRoute collects the view model's state and can
 * register app-bar refresh chrome whose phase comes from that state. It then passes the state and
 * the view model's callbacks to ItemTimelineScreen, which draws only from its arguments. Day
 * grouping and all shown timestamps use the system default time zone.
 */
package dev.calvelor.nzb720.features.history

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.ui.AppDensitySemantics
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbRule
import dev.calvelor.nzb720.core.ui.NzbTimelineFrame
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.NzbStatusPill
import dev.calvelor.nzb720.core.ui.NzbToolbarAction
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbStatusPresentation
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.core.ui.SignalDeckIcons
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
internal fun ItemTimelineRoute(
    viewModel: ItemTimelineViewModel,
    onOpenLink: (TimelineLink) -> Unit,
    modifier: Modifier = Modifier,
    routeChromeController: RouteChromeController? = null,
    routeOwnerToken: String? = null,
    routeTitleOverride: String? = null,
    routeRefreshKey: String = "item-history",
    routeRefreshSubject: String = "item history",
) {
    // Each new state value recomposes both the chrome registration and the screen below.
    val state by viewModel.state.collectAsState()
    // Chrome is registered only when both a controller and an owner token are given; without
    // either, the screen still renders but offers no app-bar refresh.
    if (routeChromeController != null && routeOwnerToken != null) {
        RouteChromeRegistration(
            controller = routeChromeController,
            ownerToken = routeOwnerToken,
            visual = RouteChromeVisual(
                titleOverride = routeTitleOverride,
                refresh = RouteRefreshVisual(
                    key = routeRefreshKey,
                    subject = routeRefreshSubject,
                    phase = when {
                        // Branch order decides the phase: refreshing wins, and paging reports IDLE
                        // rather than RUNNING. A message with 3 retained events gives PARTIAL, and
                        // the same message with none gives ERROR. This check uses the unfiltered
                        // events, while the screen uses the filtered ones.
                        state.isRefreshing -> RouteRefreshPhase.RUNNING
                        state.isLoadingMore -> RouteRefreshPhase.IDLE
                        state.message != null && state.events.isNotEmpty() -> RouteRefreshPhase.PARTIAL
                        state.message != null -> RouteRefreshPhase.ERROR
                        else -> RouteRefreshPhase.IDLE
                    },
                    enabled = !state.isRefreshing && !state.isLoadingMore,
                    disabledReason = when {
                        // Mirrors the enabled condition above, so a reason is present exactly when
                        // refresh is disabled.
                        state.isRefreshing -> "History refresh in progress"
                        state.isLoadingMore -> "Older history events are loading"
                        else -> null
                    },
                ),
            ),
            onRefresh = viewModel::refresh,
        )
    }
    ItemTimelineScreen(
        state = state,
        onFilterSelected = viewModel::setFilter,
        onLoadMore = viewModel::loadMore,
        onOpenLink = onOpenLink,
        modifier = modifier,
    )
}

@Composable
fun ItemTimelineScreen(
    state: ItemTimelineUiState,
    onFilterSelected: (TimelineFilter) -> Unit,
    onLoadMore: () -> Unit,
    onOpenLink: (TimelineLink) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filtering runs before grouping, so day headings, counts and register numbers all describe
    // only what the current filter lets through.
    val visibleEvents = state.events.filteredBy(state.filter)
    val dayGroups = visibleEvents.asTimelineDayGroups()
    // Either a refresh or a page load counts as activity, and activity suppresses both error
    // presentations below.
    val continuousRefreshActive = state.isRefreshing || state.isLoadingMore
    val design = Nzb720Design.current
    // At a font scale of 1.90 or more, padding and spacing tighten and day headings drop their
    // event counts.
    val largeText = LocalDensity.current.fontScale >= 1.90f
    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag(AppDensitySemantics.root(ITEM_TIMELINE_DENSITY_SURFACE)),
            contentPadding = PaddingValues(
                horizontal = design.pageHorizontalPadding,
                vertical = if (largeText) design.spacing.relatedRow else design.pageVerticalPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(if (largeText) design.spacing.relatedRow else design.sectionSpacing),
        ) {
            // The filter row stays first in every state, so the filter can still be changed while
            // loading, empty or failed.
            item {
                TimelineFilters(selected = state.filter, onFilterSelected = onFilterSelected)
            }
            when {
                // Branch order matters. If a refresh runs while the filter hides every event, the
                // spinner is shown instead of the empty panel.
                state.isInitialLoading || (continuousRefreshActive && visibleEvents.isEmpty()) -> item {
                    TimelineLoading("Loading retained item history…")
                }
                // The full error panel appears only when nothing is visible, a message exists and
                // no request is running.
                visibleEvents.isEmpty() && state.message != null && !continuousRefreshActive -> item {
                    TimelineError(message = state.message.orEmpty(), hasRetainedEvents = false)
                }
                // Reached only with no message and no activity, so this panel means the filter or
                // the data really yields nothing.
                visibleEvents.isEmpty() -> item {
                    TimelineEmpty(
                        title = "No history events",
                        body = "No retained history events match this filter.",
                    )
                }
                else -> {
                    // Lazy list keys must be unique across the whole column. Headings use the date
                    // and cards use stableKey, so two events sharing a key would break the list.
                    dayGroups.forEach { group ->
                        item(key = "timeline-day-${group.day}") {
                            TimelineDayHeading(group, compact = largeText)
                        }
                        // Register numbers run on across days. With groups of 2 and 3 events, the
                        // second group's cards are numbered 3, 4 and 5.
                        itemsIndexed(
                            items = group.events,
                            key = { _: Int, event: TimelineEvent -> event.stableKey() },
                        ) { index: Int, event: TimelineEvent ->
                            TimelineEventCard(register = group.firstIndex + index, event = event, onOpenLink = onOpenLink)
                        }
                    }
                }
            }
            // With events still visible, a failure becomes a banner after the cards instead of
            // replacing them.
            if (state.message != null && visibleEvents.isNotEmpty() && !continuousRefreshActive) {
                item {
                    TimelineError(message = state.message.orEmpty(), hasRetainedEvents = true)
                }
            }
            if (state.hasMore) {
                item {
                    // While a page loads, the spinner replaces the button, so a second load cannot
                    // be started from here.
                    if (state.isLoadingMore) {
                        TimelineLoading("Loading older history events…")
                    } else {
                        TextButton(onClick = onLoadMore) { Text("Load older events") }
                    }
                }
            }
        }
    }
}

@Composable
private fun TimelineFilters(selected: TimelineFilter, onFilterSelected: (TimelineFilter) -> Unit) {
    // Chip order follows the enum's declaration order, and each chip is keyed by the constant's
    // name.
    val filters = TimelineFilter.entries
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(
            items = filters,
            key = { filter: TimelineFilter -> filter.name },
        ) { filter: TimelineFilter ->
            FilterChip(
                selected = selected == filter,
                onClick = { onFilterSelected(filter) },
                label = { Text(filter.label) },
            )
        }
    }
}

@Composable
private fun TimelineDayHeading(
    group: TimelineDayGroup,
    compact: Boolean,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading index is the day of the month, and the label says "1 event" or "N events".
        // In compact mode the count is left out.
        NzbRegisterHeading(
            index = group.day.dayOfMonth,
            title = formatDay(group.day),
            value = if (compact) null else "${group.events.size} ${if (group.events.size == 1) "event" else "events"} · newest first",
        )
        NzbRule()
    }
}

@Composable
private fun TimelineEventCard(
    register: Int,
    event: TimelineEvent,
    onOpenLink: (TimelineLink) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All card text and links come from the mapper's result. The card reads only the provenance
    // and remote availability from the event directly.
    val presentation = TimelineEventPresentationMapper.present(event)
    // Computed once, so the accessibility description and the visible text agree on whether a
    // received time appears.
    val showReceived = shouldShowReceivedTimestamp(presentation.eventTime, presentation.receivedTime)
    NzbTimelineFrame {
        NzbCard(
            modifier = modifier.fillMaxWidth().semantics {
                // Screen readers get one sentence chain covering the headline, provenance, source
                // and occurred time, plus the received time under the same condition as the
                // visible text.
                contentDescription = buildString {
                    append(presentation.headline)
                    append(". ")
                    append(presentation.provenanceLabel)
                    append(". ")
                    append(presentation.sourceLine)
                    append(". Occurred ")
                    append(formatTimestamp(presentation.eventTime))
                    append(".")
                    if (showReceived) {
                        append(" Received ")
                        append(formatTimestamp(presentation.receivedTime))
                        append(".")
                    }
                }
            },
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(Nzb720Design.current.cardPadding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                NzbRegisterHeading(
                    index = register,
                    title = presentation.headline,
                    value = null,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    NzbStatusPill(event.provenanceStatus())
                    // Events not available remotely get a short "R" marker, with a spoken
                    // description replacing the letter.
                    if (!event.remoteAvailable) {
                        Text("R", modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = "Retained only" })
                    }
                }
                Text(presentation.sourceLine, style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Occurred " + formatTimestamp(presentation.eventTime),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (showReceived) {
                    Text(
                        "Received " + formatTimestamp(presentation.receivedTime),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The focus group keeps keyboard or D-pad traversal moving through this card's
                // link actions together.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.focusGroup()) {
                    presentation.links.forEach { link ->
                        NzbToolbarAction(label = link.label(), icon = SignalDeckIcons.openExternal, onClick = { onOpenLink(link) })
                    }
                }
            }
        }
    }
}

@Composable
private fun TimelineLoading(label: String) {
    NzbCard(Modifier.fillMaxWidth()) { NzbProgress(label, Modifier.padding(Nzb720Design.current.cardPadding)) }
}

@Composable
private fun TimelineEmpty(title: String, body: String) {
    NzbStatePanel(NzbFeedbackKind.EMPTY, title, body)
}

@Composable
private fun TimelineError(message: String, hasRetainedEvents: Boolean) {
    // The banner is for failures with events still on screen; the full panel is for failures with
    // nothing to show. Both point to the app-bar refresh action.
    if (hasRetainedEvents) {
        NzbBanner(
            NzbFeedbackKind.PARTIAL,
            "History could not fully refresh",
            "$message Use the app-bar refresh action to try the history request again.",
        )
    } else {
        NzbStatePanel(
            NzbFeedbackKind.ERROR,
            "History could not refresh",
            "$message Use the app-bar refresh action to try the history request again.",
        )
    }
}

// Groups events by local day; register numbers continue across groups starting at 1.
private fun List<TimelineEvent>.asTimelineDayGroups(): List<TimelineDayGroup> {
    // Uses the same zone as the formatters, so an event's day heading matches the date in its
    // timestamps.
    val zone = ZoneId.systemDefault()
    // Mutable counter captured by the map lambda; each group takes the current value and then
    // advances it by its size.
    var nextIndex = 1
    // groupBy keeps the input order of both days and events, so groups and cards follow the order
    // of the incoming list.
    return groupBy { event -> event.eventAt.atZone(zone).toLocalDate() }
        .map { (day, dayEvents) ->
            TimelineDayGroup(day = day, firstIndex = nextIndex, events = dayEvents).also { nextIndex += dayEvents.size }
        }
}

/**
 * The when is exhaustive over EventProvenance, so a new provenance value will not compile until it
 * gets a presentation here.
 */
private fun TimelineEvent.provenanceStatus(): NzbStatusPresentation = when (provenance) {
    EventProvenance.SERVER_HISTORY -> NzbStatusPresentation(
        tone = NzbStatusTone.INFORMATION,
        visibleLabel = "Server history",
        stateDescription = "Authoritative server history event",
        icon = SignalDeckIcons.statusInformation,
    )
    EventProvenance.LOCAL_ACTION -> NzbStatusPresentation(
        tone = NzbStatusTone.CACHED,
        visibleLabel = "Local action",
        stateDescription = "Local action; waiting for a server command outcome",
        icon = SignalDeckIcons.activity,
    )
    EventProvenance.LINKED_DOWNLOADER -> NzbStatusPresentation(
        tone = NzbStatusTone.INFORMATION,
        visibleLabel = "Linked downloader",
        stateDescription = "History supplied by the linked downloader",
        icon = SignalDeckIcons.arrowDown,
    )
}

private const val ITEM_TIMELINE_DENSITY_SURFACE = "item-timeline"

private data class TimelineDayGroup(
    val day: LocalDate,
    val firstIndex: Int,
    val events: List<TimelineEvent>,
)

/**
 * Uses the remote id when there is one, or the dedupe hash otherwise. The service id prefix keeps
 * equal ids from different services from colliding.
 */
private fun TimelineEvent.stableKey(): String =
    remoteEventId?.let { remoteId -> "$serviceId:$remoteId" } ?: "$serviceId:$dedupeHash"

private fun TimelineLink.label(): String = when (this) {
    is TimelineLink.Queue -> "Open queue"
    is TimelineLink.Download -> "Open download"
    is TimelineLink.File -> "Open file"
}

/**
 * Uses the default locale for day and month names, giving text such as "Monday, March 4, 2024".
 */
private fun formatDay(day: LocalDate): String =
    day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy"))

private fun formatCompactTimestamp(instant: Instant): String =
    DateTimeFormatter.ofPattern("MMM d · HH:mm z")
        .withZone(ZoneId.systemDefault())
        .format(instant)

/**
 * Shows the received timestamp only when it formats differently from the event timestamp.
 */
internal fun shouldShowReceivedTimestamp(
    eventTime: Instant,
    receivedTime: Instant,
): Boolean = formatTimestamp(eventTime) != formatTimestamp(receivedTime)

/**
 * Formats to the minute, so shouldShowReceivedTimestamp compares at minute resolution. Events at
 * 10:15:05 and 10:15:50 format the same and hide the received line, while 10:15 and 10:16 show it.
 */
private fun formatTimestamp(instant: Instant): String =
    DateTimeFormatter.ofPattern("MMM d, yyyy · HH:mm z")
        .withZone(ZoneId.systemDefault())
        .format(instant)
