/*
 * Holds the display-ready form of one timeline event, keeping both its event and received times.
 */
package dev.calvelor.nzb720.features.history

import java.time.Instant

data class TimelineEventPresentation(
    val headline: String,
    val sourceLine: String,
    val eventTime: Instant,
    val receivedTime: Instant,
    val provenanceLabel: String,
    val facts: List<TimelineFact>,
    val links: List<TimelineLink>,
)
