/*
 * Turns a schedule into a scheduling outcome without suspending.
 */
package dev.calvelor.nzb720.features.automation

interface BackgroundSyncScheduler {
    fun apply(schedule: BackgroundSyncSchedule): SchedulingResult
}
