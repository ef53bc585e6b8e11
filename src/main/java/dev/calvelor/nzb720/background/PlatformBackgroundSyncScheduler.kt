/*
 * Maps a BackgroundSyncSchedule onto JobScheduler, reporting each outcome as a SchedulingResult
 * instead of throwing.
 */
package dev.calvelor.nzb720.background

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import dev.calvelor.nzb720.features.automation.BackgroundSyncSchedule
import dev.calvelor.nzb720.features.automation.BackgroundSyncScheduler
import dev.calvelor.nzb720.features.automation.SchedulingResult
import dev.calvelor.nzb720.features.automation.SyncNetworkRequirement
import java.util.concurrent.TimeUnit

/** Applies the schedule as one periodic JobScheduler job, replacing any earlier one. */
class PlatformBackgroundSyncScheduler(context: Context) : BackgroundSyncScheduler {
    private val context = context.applicationContext

    override fun apply(schedule: BackgroundSyncSchedule): SchedulingResult {
        // Without a JobScheduler service nothing is applied, whether the schedule is enabled or
        // not.
        val scheduler = context.getSystemService(JobScheduler::class.java)
            ?: return SchedulingResult.Failed("Background scheduling is unavailable on this device.")
        // Disabling cancels the job by its id; cancelling a job that was never scheduled does
        // nothing.
        if (!schedule.enabled) {
            scheduler.cancel(JOB_ID)
            return SchedulingResult.Cancelled
        }
        // Scheduling with the same JOB_ID replaces the pending job. The interval is in minutes, so
        // 30 becomes 1,800,000 ms. The platform raises a period below its 15-minute minimum to
        // that minimum.
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, BackgroundSyncJobService::class.java))
            .setPeriodic(TimeUnit.MINUTES.toMillis(schedule.intervalMinutes.toLong()))
            .setRequiredNetworkType(
                when (schedule.networkRequirement) {
                    SyncNetworkRequirement.ANY_CONNECTED_NETWORK -> JobInfo.NETWORK_TYPE_ANY
                    SyncNetworkRequirement.UNMETERED_NETWORK -> JobInfo.NETWORK_TYPE_UNMETERED
                },
            )
            .setRequiresBatteryNotLow(schedule.requireBatteryNotLow)
            .build()
        // A thrown exception and RESULT_FAILURE both end as Failed.
        return if (runCatching { scheduler.schedule(job) }.getOrNull() == JobScheduler.RESULT_SUCCESS) {
            SchedulingResult.Scheduled
        } else {
            SchedulingResult.Failed("Could not schedule background sync.")
        }
    }

    private companion object {
        /**
         * Job ids are shared by all jobs of the app, so no other job may use this one.
         */
        const val JOB_ID = 720
    }
}
