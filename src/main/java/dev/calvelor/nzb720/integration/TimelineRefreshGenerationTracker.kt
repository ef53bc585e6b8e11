/*
 * Tracks at most one paginated history refresh per item and swaps server page cursors for cursors
 * it issues itself. prepare either starts a generation (null page) or checks a continuation
 * against the stored one. accept then merges each page into a deduplicated event map. When the
 * last page arrives it returns the merged list; otherwise it saves the server cursor and hands out
 * a new client cursor. All public methods synchronize on the tracker, which guards the shared map.
 * abort and replaceGenerations discard generations that were cancelled or whose configuration
 * changed.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.TimelineEvent
import java.util.UUID

internal class TimelineRefreshGenerationTracker(
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val newToken: () -> String = { UUID.randomUUID().toString() },
) {
    // Starting a refresh for an item overwrites its previous entry, so late responses for the
    // older one fail the id check in accept.
    private val generations = mutableMapOf<ItemRef, Generation>()

    @Synchronized
    fun prepare(
        item: ItemRef,
        clientPage: PageCursor?,
        configurationGeneration: String,
    ): TimelineRefreshRequest {
        require(configurationGeneration.isNotBlank()) {
            "History refresh requires a configuration generation"
        }
        // A null client page always starts a new generation and replaces any earlier one for the
        // item.
        if (clientPage == null) {
            return Generation(
                id = newToken(),
                configurationGeneration = configurationGeneration,
                events = LinkedHashMap(),
                serverPage = null,
                clientPage = null,
                pages = 0,
                startedAtNanos = nanoTime(),
            ).also { generations[item] = it }
                .let { TimelineRefreshRequest(item, it.id, null) }
        }

        val existing = generations[item]
        require(existing != null) { "History continuation does not belong to an active refresh" }
        require(existing.configurationGeneration == configurationGeneration) {
            "History continuation belongs to a replaced service configuration"
        }
        // The caller must return the exact cursor most recently issued by accept; older or unknown
        // cursors are rejected.
        require(existing.clientPage == clientPage) {
            "History continuation does not match the active refresh"
        }
        existing.requireWithinBounds()
        // The request carries the stored server cursor instead of the client cursor.
        return TimelineRefreshRequest(item, existing.id, requireNotNull(existing.serverPage))
    }

    @Synchronized
    fun accept(
        request: TimelineRefreshRequest,
        response: EventPage,
    ): AcceptedTimelinePage {
        // One event from another item, or one that is not server history, rejects the whole page.
        require(response.events.all {
            it.item == request.item && it.provenance == EventProvenance.SERVER_HISTORY
        }) {
            "Per-item history pages must contain only authoritative server events for the requested item"
        }
        // isComplete must be true exactly when nextPage is null.
        require(response.isComplete == (response.nextPage == null)) {
            "A history page must expose a continuation exactly while the refresh is incomplete"
        }
        val generation = generations[request.item]
        require(generation != null) { "History response belongs to an expired refresh" }
        require(generation.id == request.generationId) { "History response belongs to a superseded refresh" }
        generation.requireWithinBounds()

        // pages starts at 0, so with a limit of 100 the 100th page must be complete; if it is not,
        // the check below fails.
        generation.pages += 1
        // A repeated identity replaces the stored event but keeps its first position in the
        // LinkedHashMap.
        response.events.forEach { event ->
            generation.events[event.timelineIdentity()] = event
        }
        // Only the final page returns the merged events; intermediate pages return null in their
        // place.
        if (response.isComplete) {
            generations.remove(request.item)
            return AcceptedTimelinePage(response, generation.events.values.toList())
        }

        // The message block runs only on failure and removes the generation before the
        // IllegalStateException is thrown.
        check(generation.pages < MAX_HISTORY_PAGES) {
            generations.remove(request.item)
            "History pagination exceeded the foreground page limit"
        }
        // A new token on every page means an earlier client cursor no longer matches clientPage in
        // prepare.
        val nextClientPage = PageCursor("nzb720-generation:${generation.id}:${newToken()}")
        generation.serverPage = requireNotNull(response.nextPage)
        generation.clientPage = nextClientPage
        return AcceptedTimelinePage(response.copy(nextPage = nextClientPage), null)
    }

    @Synchronized
    fun abort(request: TimelineRefreshRequest) {
        if (generations[request.item]?.id == request.generationId) {
            generations.remove(request.item)
        }
    }

    // Removes each generation whose service is absent from current or maps to a different
    // configuration string.
    @Synchronized
    fun replaceGenerations(current: Map<ServiceId, String>) {
        generations.entries.removeAll { (item, generation) ->
            current[item.serviceId] != generation.configurationGeneration
        }
    }

    // prepare and accept both check the limits first, so a generation that runs too long stops
    // accepting further work.
    private fun Generation.requireWithinBounds() {
        require(pages < MAX_HISTORY_PAGES) {
            "History pagination exceeded the foreground page limit"
        }
        // Elapsed time is measured from when the generation started; 45_000_000_000 nanoseconds is
        // 45 seconds.
        require(nanoTime() - startedAtNanos <= MAX_HISTORY_ELAPSED_NANOS) {
            "History pagination exceeded the foreground time limit"
        }
    }

    // serverPage, clientPage and pages change across accept calls, and they are only touched while
    // holding the tracker lock.
    private data class Generation(
        val id: String,
        val configurationGeneration: String,
        val events: LinkedHashMap<String, TimelineEvent>,
        var serverPage: PageCursor?,
        var clientPage: PageCursor?,
        var pages: Int,
        val startedAtNanos: Long,
    )

    private companion object {
        const val MAX_HISTORY_PAGES = 100
        const val MAX_HISTORY_ELAPSED_NANOS = 45_000_000_000L
    }
}
