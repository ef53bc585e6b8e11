/*
 * Keeps the schedule only in a MutableStateFlow, with no persistence, and exposes a read-only view
 * of it.
 */
package dev.calvelor.nzb720.features.automation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryBackgroundSyncScheduleStore(
    initial: BackgroundSyncSchedule = BackgroundSyncSchedule(),
) : BackgroundSyncScheduleStore {
    private val mutableSchedule = MutableStateFlow(initial)

    override val schedule: StateFlow<BackgroundSyncSchedule> = mutableSchedule.asStateFlow()

    override suspend fun write(schedule: BackgroundSyncSchedule) {
        // Assigning a schedule equal to the current one emits nothing, because StateFlow skips
        // equal values.
        mutableSchedule.value = schedule
    }
}
