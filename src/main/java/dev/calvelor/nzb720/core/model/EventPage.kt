/*
 * One page of timeline events, plus a nullable next-page cursor and a completion flag.
 */
package dev.calvelor.nzb720.core.model

data class EventPage(
    val events: List<TimelineEvent>,
    val nextPage: PageCursor?,
    val isComplete: Boolean,
)
