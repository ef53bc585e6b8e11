/*
 * Holds the current sync schedule as an observable StateFlow and accepts suspending writes.
 */
package dev.calvelor.nzb720.features.automation

import kotlinx.coroutines.flow.StateFlow

interface BackgroundSyncScheduleStore {
    val schedule: StateFlow<BackgroundSyncSchedule>

    suspend fun write(schedule: BackgroundSyncSchedule)
}
