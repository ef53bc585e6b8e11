package dev.calvelor.nzb720

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineEventType
import dev.calvelor.nzb720.features.history.ItemTimelineScreen
import dev.calvelor.nzb720.features.history.ItemTimelineUiState

import java.time.Instant

internal class TimelineFixtureContent(
    private val serviceId: ServiceId,
    private val item: ItemRef,
) {
    /**
     * Renders a fixed, non-loading timeline with exactly one imported event, so the screen's look
     * never depends on network or time.
     */
    @Composable
    operator fun invoke(safeModifier: Modifier) {
        // The timestamps are fixed literals, and receivedAt is one second after eventAt, so any
        // rendered times stay the same on every run. All callbacks are empty, so taps change
        // nothing, and the caller's modifier is passed straight through to the screen.
        ItemTimelineScreen(
            state = ItemTimelineUiState(
                events = listOf(
                    TimelineEvent(
                        serviceId = serviceId,
                        "720",
                        item = item,
                        eventAt = Instant.parse("2026-08-01T12:00:00Z"),
                        receivedAt = Instant.parse("2026-08-01T12:00:01Z"),
                        type = TimelineEventType.IMPORTED,
                        provenance = EventProvenance.SERVER_HISTORY,
                        summary = "Fixture movie imported from the download client",
                        downloadId = "fixture-download",
                        dedupeHash = "theme-fixture-event",
                    ),
                ),
                isInitialLoading = false,
            ),
            onFilterSelected = {},
            onLoadMore = {},
            onOpenLink = {},
            modifier = safeModifier,
        )
    }
}
