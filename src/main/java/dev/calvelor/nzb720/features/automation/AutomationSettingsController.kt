/*
 * Applies a requested background sync schedule. It refuses to enable sync without polling consent,
 * asks the scheduler first, and saves the schedule only after scheduling succeeds. If the save
 * throws IllegalStateException, it re-applies the stored schedule so that the scheduler matches
 * what was saved.
 */
package dev.calvelor.nzb720.features.automation

class AutomationSettingsController(
    private val scheduleStore: BackgroundSyncScheduleStore,
    private val scheduler: BackgroundSyncScheduler,
) {
    suspend fun update(
        requested: BackgroundSyncSchedule,
        unattendedPollingAllowed: Boolean,
    ): AutomationUpdateResult {
        // Disabling needs no consent; only an enabled request is blocked here.
        if (requested.enabled && !unattendedPollingAllowed) {
            return AutomationUpdateResult.PollingConsentRequired
        }

        return when (val scheduling = scheduler.apply(requested)) {
            SchedulingResult.Scheduled,
            SchedulingResult.Cancelled,
            -> {
                // The scheduler has already changed at this point, so a failed write must be
                // undone below.
                try {
                    scheduleStore.write(requested)
                    AutomationUpdateResult.Updated
                } catch (stateError: IllegalStateException) {
                    // Saving failed: put the scheduler back in line with the stored schedule.
                    scheduler.apply(scheduleStore.schedule.value)
                    AutomationUpdateResult.Failed("Could not save background sync controls.")
                }
            }
            is SchedulingResult.Failed -> AutomationUpdateResult.Failed(scheduling.safeMessage)
        }
    }
}
