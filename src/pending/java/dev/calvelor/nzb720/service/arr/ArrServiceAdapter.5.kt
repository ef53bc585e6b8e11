package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.adapter.TimelineSource
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.TimelineEvent
import dev.calvelor.nzb720.core.model.TimelineOrdering
import java.time.Instant

class ArrServiceAdapter internal constructor(
    private val repository: ArrRepository,
    private val connection: ArrConnection,
) : ServiceAdapter, TimelineSource {

    private suspend fun refreshItem(item: ItemRef, now: Instant): List<EntitySnapshot> {
        // Refs from another service are rejected up front, since their remote ids would address
        // unrelated items here.
        require(item.serviceId == serviceId) { "Item belongs to another service" }
        // A non-numeric remote id is reported as a parse failure before any request is made.
        val id = item.remoteId.asLongOrNull() ?: throw ArrRefreshException(ServiceFailure(FailureKind.PARSE, "Item id is invalid"))
        return when (item.kind) {
            ItemKind.MOVIE -> listOf(repository.api.movie(id).orThrow().toSnapshot(now))
            ItemKind.SERIES -> listOf(repository.api.seriesItem(id).orThrow().toSnapshot(now))
            ItemKind.EPISODE -> listOf(repository.api.episode(id).orThrow().toSnapshot(now))
            // Downloads have no single-item lookup, so the whole queue is fetched and filtered by
            // id; an unknown id yields an empty list rather than an error.
            ItemKind.DOWNLOAD -> allQueue().filter { it.id == id }.map { it.toSnapshot(now) }
            else -> emptyList()
        }
    }

    /**
     * Entries that cannot become timeline events are dropped, and the rest are sorted with the
     * shared ordering.
     */
    private suspend fun serverHistory(receivedAt: Instant): List<TimelineEvent> =
        allHistory()
            .mapNotNull { it.toTimelineEventOrNull(receivedAt) }
            .sortedWith(TimelineOrdering)

    private suspend fun timelineFor(
        item: ItemRef,
        cursor: String?,
        receivedAt: Instant,
    ): EventPage {
        require(item.serviceId == serviceId) { "Item belongs to another service" }
        // The cursor holds a 1-based page number; anything unusable falls back to the first page.
        val page = cursor?.toIntOrNull()?.takeIf { it >= 1 } ?: 1
        val history = repository.api.historyFor(item, page).orThrow()
        // Records are re-sorted with TimelineOrdering, so page contents follow that order rather
        // than the server's; the page counts as final exactly when the server reports no next
        // page.
        return EventPage(
            history.records
                .map { it.toTimelineEvent(item, receivedAt) }
                .sortedWith(TimelineOrdering),
            history.nextPage?.let { PageCursor(it.toString()) },
            !history.hasNextPage,
        )
    }

    private fun capabilities(
        version: String,
        majorVersion: Int,
    ): Set<Capability> {
        // Every capability below hinges on this one check; a major version of 2 or lower disables
        // them all with the same reason.
        val supported = majorVersion >= 3
        // A reason is kept only for disabled capabilities, so enabled entries always carry null.
        fun capability(
            title: String,
            enabled: Boolean,
            reason: String?,
        ) = Capability(title, enabled, if (enabled) null else reason)
        val versionReason =
            "Requires a reviewed Arr application version 3 or newer " +
                "(reported $version)"
        val baseline = buildSet {
            add(capability("library", supported, versionReason))
            add(capability("add", supported, versionReason))
            add(capability("edit", supported, versionReason))
            add(capability("move", supported, versionReason))
            add(capability("delete", supported, versionReason))
            add(capability("monitor", supported, versionReason))
            add(capability("calendar", supported, versionReason))
            add(capability("queue", supported, versionReason))
            add(capability("queue-grab", supported, versionReason))
            add(capability("queue-remove", supported, versionReason))
            add(capability("history", supported, versionReason))
            add(capability("blocklist", supported, versionReason))
            add(capability("tags", supported, versionReason))
            add(capability("quality-profiles", supported, versionReason))
            // Enabled only for Sonarr at version 3 or newer; other products get "Sonarr only"
            // instead of the version text.
            add(
                capability(
                    "language-profiles",
                    supported && connection.product == ArrProduct.SONARR,
                    if (connection.product == ArrProduct.SONARR) versionReason else "Sonarr only",
                ),
            )
            add(capability("custom-formats", supported, versionReason))
            add(capability("root-folders", supported, versionReason))
            add(capability("commands", supported, versionReason))
            add(capability("interactive-search", supported, versionReason))
            add(capability("release-grab", supported, versionReason))
            add(
                capability(
                    "per-item-history",
                    supported,
                    versionReason,
                ),
            )
            // The reason is reported even when the capability is enabled.
            add(
                Capability(
                    "collections",
                    supported && connection.product == ArrProduct.RADARR,
                    "Radarr version 3+ only",
                ),
            )
        }
        return baseline
    }

    /**
     * Maps an action to the capability key that must be enabled for it; null means no capability
     * gates the action.
     */
    private fun requiredCapability(action: ServiceAction): String? = when (action.type) {
        ActionType.ADD -> "add"
        ActionType.EDIT -> "edit"
        // Deleting a download removes it from the queue, so it is gated by "queue-remove" rather
        // than "delete".
        ActionType.DELETE ->
            if (action.target?.kind == ItemKind.DOWNLOAD) {
                "queue-remove"
            } else {
                "delete"
            }
        ActionType.MONITOR, ActionType.UNMONITOR -> "monitor"
        ActionType.SEARCH, ActionType.RETRY, ActionType.IMPORT,
        ActionType.RENAME -> "commands"
        // Grabbing a queued download needs "queue-grab"; grabbing anything else, or a target-less
        // grab, needs "release-grab".
        ActionType.GRAB ->
            if (action.target?.kind == ItemKind.DOWNLOAD) {
                "queue-grab"
            } else {
                "release-grab"
            }
        ActionType.MOVE -> "move"
        else -> null
    }

}
