/*
 * Draws one chip per suggested background sync interval and reports each tap to the caller as a
 * new schedule.
 */
package dev.calvelor.nzb720.features.automation

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbChip

private class AutomationControlsIntervalChips(
    private val schedule: BackgroundSyncSchedule,
    private val onScheduleRequested: (BackgroundSyncSchedule) -> Unit,
) {
    @Composable
    fun invoke(scope: FlowRowScope) {
        BackgroundSyncSchedule.suggestedIntervals.forEach { minutes ->
            NzbChip(
                label = intervalLabel(minutes),
                selected = schedule.intervalMinutes == minutes,
                onClick = { onScheduleRequested(schedule.copy(intervalMinutes = minutes)) },
            )
        }
    }
}
