package dev.calvelor.nzb720.features.automation

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Keeps the background sync schedule in its own preferences file. A value that no longer fits
 * the schedule's rules reads as the default schedule.
 */
class SharedPreferencesBackgroundSyncScheduleStore(context: Context) : BackgroundSyncScheduleStore {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val mutableSchedule = MutableStateFlow(read())

    override val schedule: StateFlow<BackgroundSyncSchedule> = mutableSchedule.asStateFlow()

    /** Throws IllegalStateException when the commit fails, which the controller rolls back on. */
    override suspend fun write(schedule: BackgroundSyncSchedule) {
        val saved = withContext(Dispatchers.IO) {
            preferences.edit()
                .putBoolean(KEY_ENABLED, schedule.enabled)
                .putInt(KEY_INTERVAL_MINUTES, schedule.intervalMinutes)
                .putString(KEY_NETWORK, schedule.networkRequirement.name)
                .putBoolean(KEY_BATTERY_NOT_LOW, schedule.requireBatteryNotLow)
                .commit()
        }
        check(saved) { "Could not persist the background sync schedule" }
        mutableSchedule.value = schedule
    }

    private fun read(): BackgroundSyncSchedule = runCatching {
        val defaults = BackgroundSyncSchedule()
        BackgroundSyncSchedule(
            enabled = preferences.getBoolean(KEY_ENABLED, defaults.enabled),
            intervalMinutes = preferences.getInt(KEY_INTERVAL_MINUTES, defaults.intervalMinutes),
            networkRequirement = preferences.getString(KEY_NETWORK, null)
                ?.let(SyncNetworkRequirement::valueOf) ?: defaults.networkRequirement,
            requireBatteryNotLow = preferences.getBoolean(KEY_BATTERY_NOT_LOW, defaults.requireBatteryNotLow),
        )
    }.getOrElse { BackgroundSyncSchedule() }

    private companion object {
        const val FILE_NAME = "nzb720.background-sync"
        const val KEY_ENABLED = "enabled"
        const val KEY_INTERVAL_MINUTES = "interval_minutes"
        const val KEY_NETWORK = "network_requirement"
        const val KEY_BATTERY_NOT_LOW = "require_battery_not_low"
    }
}
