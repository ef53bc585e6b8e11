/*
 * Holds one calendar day's timeline events together with an integer firstRegister value.
 */
package dev.calvelor.nzb720.features.history

import dev.calvelor.nzb720.core.model.TimelineEvent
import java.time.LocalDate

private data class TimelineDayGroup(
    val day: LocalDate,
    val firstRegister: Int,
    val events: List<TimelineEvent>,
)
