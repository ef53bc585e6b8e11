/*
 * Pairs an event page with a nullable list of timeline events.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EventPage
import dev.calvelor.nzb720.core.model.TimelineEvent

data class AcceptedTimelinePage(
    val page: EventPage,
    val authoritativeEvents: List<TimelineEvent>?,
)
